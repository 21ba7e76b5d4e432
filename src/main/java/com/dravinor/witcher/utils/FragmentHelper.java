package com.dravinor.witcher.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentHelper {

    /**
     * Used to initialize a fragment and add it to a container layout
     * @param activity host activity
     * @param frag fragment to add
     * @param containerId fragment container layout id
     * @param tag fragment tag
     */
    public static void initFragment(AppCompatActivity activity,Fragment frag,int containerId,String tag){
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // add() rather than replace(): calling this twice on one container stacks both fragments.
        // The tag lets findFragmentByTag locate it later.
        transaction.add(containerId, frag, tag);
        // The commit runs asynchronously and is not on the back stack. Committing after the
        // activity saved its state throws IllegalStateException.
        transaction.commit();
    }
}
