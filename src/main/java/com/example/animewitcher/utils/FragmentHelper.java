/*
 * Adds a fragment to an activity container in one committed transaction.
 */
package com.example.animewitcher.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class FragmentHelper {

    public static  void initFragment(AppCompatActivity appCompatActivity, Fragment fragment, int layoutId, String tag) {
        FragmentTransaction transaction = appCompatActivity.getSupportFragmentManager().beginTransaction() ;
        // add, not replace: calling this again for the same container stacks fragments. commit is
        // asynchronous and throws if called after the activity's state is saved.
        transaction.add(layoutId , fragment , tag) ;
        transaction.commit() ;
    }

}
