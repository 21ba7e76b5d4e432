/*
 * Shows a horizontal list of related anime, fetched from Firestore by the mal_id values passed to
 * the constructor and labelled with their relation to the current anime. onCreateView builds the
 * list and adapter over the shared items list and wires item clicks to AnimeDetailsActivity and
 * the more entry to TagSearchActivity. It then clears the list, shows the progress bar and starts
 * the query. The query callback maps each document to a tagged and possibly filtered AnimeModel,
 * appends a blank placeholder when there are more than ten ids, and shows the list.
 */
package com.example.animewitcher.animelist.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.animelist.AnimeListAdapter;
import com.example.animewitcher.animelist.RelatedAnimeModel;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.tags_search.TagSearchActivity;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class RelatedAnimeFragment extends Fragment {
    private ProgressBar lottieAnimationView;
    private TextView errorMessage;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Defaults to an empty list so the no-argument constructor still leaves a non-null list, while
     * the other constructor stores the caller's list itself.
     */
    private List<String> mal_ids = new ArrayList<>();
    private List<AnimeModel> items = new ArrayList<>();
    /**
     * Decides both whether the adapter shows a more item and whether a blank AnimeModel is
     * appended after the query; onCreateView only ever raises it to true.
     */
    private boolean showMore = false;
    private AnimeListAdapter adapter;
    private List<RelatedAnimeModel> related_anime_ids;
    private String userId;
    public RelatedAnimeFragment() {
    }

    public RelatedAnimeFragment(List<String> mal_ids , List<RelatedAnimeModel> related_anime_ids) {
        this.mal_ids = mal_ids;
        this.related_anime_ids = related_anime_ids;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.related_anime_fragment,container,false);
        lottieAnimationView = view.findViewById(R.id.progress_bar);
        errorMessage = view.findViewById(R.id.error_text);

        userId = SharedPrefHelper.getStringData(getContext() , SharedPrefHelper.user_doc_id);

        // A null id list returns the bare layout with no list, no adapter and no query.
        if (mal_ids == null){
            return view;
        }
        // This has to run before initRecyclerView, which hands the flag to the adapter, and that
        // call in turn must come before the listeners, which use the adapter it creates. Example:
        // 15 ids set the flag, 10 ids leave it false.
        if (mal_ids.size()>10){
            showMore= true;
        }
        initRecyclerView(view);
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref",items.get(position).getDocRef());
                startActivity(intent);
            }
        });
        adapter.setOnMoreClickListener(new AnimeListAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                // The full id list, not only the queried part, is copied into an ArrayList because
                // putStringArrayListExtra takes that type.
                ArrayList<String> newArray = new ArrayList<>(mal_ids);
                Intent i = new Intent(getContext() ,TagSearchActivity.class);
                i.putStringArrayListExtra("related_anime",newArray);
                i.putExtra("tag_type","related_anime");
                i.putExtra("tag_name","ذات صلة");
                startActivity(i);
            }
        });
        clearData();
        showLoading();
        loadAnimeList();
        return view;
    }
    private void loadAnimeList(){
        // An empty list skips the query, so the progress bar shown by onCreateView stays visible.
        if (mal_ids!=null && mal_ids.size()==0){
            return;
        }
        Query query;
        // With more than ten ids only subList(0,9) is queried, which holds indices 0 to 8. For 15
        // ids that is nine ids, while the full list goes to TagSearchActivity through the more
        // entry.
        if (mal_ids.size()>10){
            List<String> mal_ids2 = mal_ids.subList(0,9);
            query =FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("mal_id",mal_ids2);
        }else{
            query =FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("mal_id",mal_ids);
        }

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                    if (task.getResult()!=null){
                        // No matching documents shows the error text and hides the progress bar,
                        // and the list itself stays hidden.
                        if (task.getResult().size()==0){
                            errorMessage.setVisibility(View.VISIBLE);
                            lottieAnimationView.setVisibility(View.GONE);
                        }else{
                            for (DocumentSnapshot documentSnapshot : task.getResult()){
                                if (documentSnapshot!=null){

                                    addObjectToItems(documentSnapshot);
                                }
                            }
                            // The placeholder is appended after all real items, so it always sits
                            // last in the list.
                            if (showMore){
                                AnimeModel animeModel = new AnimeModel();
                                items.add(animeModel);
                            }
                            showResults();
                        }
                    }
                }else{
                    // On failure the exception message is only logged, and the progress bar is
                    // left visible.
                    if (task.getException() != null){
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }
    private void showMessage(String s){
        errorMessage.setText(s);
        errorMessage.setVisibility(View.VISIBLE);
    }
    private void addObjectToItems(DocumentSnapshot documentSnapshot){
        AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
        if (animeModel!=null){
            // The reference is built from the main collection and the document id, and item clicks
            // pass it on as doc_ref.
            animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION,documentSnapshot.getId()));
            // Every relation entry is checked by comparing the model's mal_id string with the
            // entry's id turned into a string. If several entries match, the last one's label
            // wins, and relation types not listed below leave the tag unset.
            for (int i=0;i<related_anime_ids.size();i++){
                if (animeModel.getMal_id().equals(String.valueOf(related_anime_ids.get(i).getMal_id()))){
                    if (related_anime_ids.get(i).getRelation_type().equals("prequel")){
                        animeModel.setTag("السابق");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("sequel")){
                        animeModel.setTag("التالي");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("parent_story") || related_anime_ids.get(i).getRelation_type().equals("full_story") ){
                        animeModel.setTag("القصة الرئيسية");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("side_story")){
                        animeModel.setTag("قصة جانبية");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("summary")){
                        animeModel.setTag("ملخص");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("other")){
                        animeModel.setTag("اخري");
                    }
                }
            }
            // When a user id is stored and the HIDE_ECCHI_ANIME preference is on, a model whose
            // tags contain the string checked below is dropped by returning before it is added. A
            // NullPointerException during this check is caught, and the model is still added.
            try {
                if (userId!=null){
                    if (SharedPrefHelper.getBooleanData(getContext() , SharedPrefHelper.HIDE_ECCHI_ANIME)){
                        if (animeModel.getTags()!=null){
                            for (int i=0;i<animeModel.getTags().size();i++){
                                if (animeModel.getTags().get(i).equals("ايتشي")){
                                    return;
                                }
                            }
                        }
                    }
                }
            }catch (NullPointerException e){

            }
            items.add(animeModel);
        }
    }

    public void showResults(){
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
    private void showLoading(){
        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
    /**
     * The items field outlives the fragment's view, so clearing it before loading keeps results
     * from an earlier onCreateView from appearing twice.
     */
    private void clearData(){
        items.clear();
        adapter.notifyDataSetChanged();
    }
    private void initRecyclerView(View view){
        recyclerView = view.findViewById(R.id.related_anime_recycler);
        layoutManager = new LinearLayoutManager(getContext(),RecyclerView.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        adapter = new AnimeListAdapter(getContext(),items);
        adapter.setShowMoreItem(showMore);
        adapter.setType(1);
        recyclerView.setAdapter(adapter);

    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }
}
