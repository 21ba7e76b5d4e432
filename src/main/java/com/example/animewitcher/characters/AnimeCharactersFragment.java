/*
 * Shows an anime's main and supporting characters in two horizontal lists, each sorted by likes.
 * onCreateView builds both adapters, wires their click handlers, then starts loading. The load
 * runs in two rounds. loadCharacters first reads up to ten ids per role from the anime's own
 * collection into charactersIds. loadCharactersData then fetches each id's document from
 * "characters_list". addObjectToItems places each document in the main or supporting list
 * according to the role recorded in charactersIds. showResults sorts both lists and reveals the
 * layout. The progress bar, error text and results layout are switched between loading, message
 * and results states.
 */
package com.example.animewitcher.characters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.CharactersByIdsActivity;
import com.example.animewitcher.characters.models.CharacterId;
import com.example.animewitcher.characters.models.CharacterModel;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AnimeCharactersFragment extends Fragment {
    /**
     * Firestore collection path taken from the "collection_ref" argument; its documents carry a
     * "role" field, and the same path is forwarded as "colRef" when the user asks for more
     * characters.
     */
    private String collectionRef;
    /**
     * Id and role pairs collected in the first load round; addObjectToItems matches each fetched
     * document against these entries to decide which list it joins.
     */
    private List<CharacterId> charactersIds = new ArrayList<>();
    private RelativeLayout relatedLayout;
    private ProgressBar lottieAnimationView;
    private TextView errorMessage;
    private RecyclerView mainCharRecyclerView;
    private RecyclerView supCharRecyclerView;
    private CharactersAdapter charMainAdapter,charSupAdapter;
    /**
     * These list instances are handed to the adapters in initRecyclerView, so the code mutates
     * them in place and calls notifyDataSetChanged rather than replacing them.
     */
    private List<CharacterModel> charMainItems = new ArrayList<>();
    private List<CharacterModel> charSupItems = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager,layoutManager2;


    public AnimeCharactersFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anime_characters_fragment, container, false);
        lottieAnimationView = view.findViewById(R.id.progress_bar);
        relatedLayout=view.findViewById(R.id.related_list_layout);
        errorMessage=view.findViewById(R.id.error_text);
        // Must run before the listener setup and clearData below, because both use charMainAdapter
        // and charSupAdapter, which are created here.
        initRecyclerView(view);
        // Without arguments collectionRef stays null, and that null is used as the collection path
        // in loadCharacters.
        if (getArguments() != null) {
            collectionRef=getArguments().getString("collection_ref");
        }
        // The position reported by the adapter indexes the same list it displays, so the tapped
        // row's document id and name are read straight from charMainItems.
        charMainAdapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent=new Intent(getContext(),ViewCharacterActivity.class);
                intent.putExtra("doc_id",charMainItems.get(position).getDocId());
                intent.putExtra("name",charMainItems.get(position).getName());
                startActivity(intent);
            }
        });
        charSupAdapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent=new Intent(getContext(),ViewCharacterActivity.class);
                intent.putExtra("doc_id",charSupItems.get(position).getDocId());
                intent.putExtra("name",charSupItems.get(position).getName());
                startActivity(intent);
            }
        });
        // The more row is added only by showResults when a list holds exactly ten entries. Tapping
        // it opens CharactersByIdsActivity with the collection path and the same role value that
        // loadCharacters filters on.
        charMainAdapter.setOnMoreClickListener(new CharactersAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                Intent intent=new Intent(getContext(),CharactersByIdsActivity.class);
                intent.putExtra("activityName","الشخصيات الرئيسية");
                intent.putExtra("colRef",collectionRef);
                intent.putExtra("characterType","Main");
                startActivity(intent);
            }
        });
        charSupAdapter.setOnMoreClickListener(new CharactersAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                Intent intent=new Intent(getContext(),CharactersByIdsActivity.class);
                intent.putExtra("activityName","الشخصيات المساعدة");
                intent.putExtra("colRef",collectionRef);
                intent.putExtra("characterType","Supporting");
                startActivity(intent);
            }
        });

        // Resets state, shows the progress bar and then starts the asynchronous load; results
        // arrive later through the task listeners.
        clearData();
        showLoading();
        loadCharacters();
        return view;
    }

    /**
     * Reads the nested map path data, images, jpg, image_url from a characters_list document and
     * builds a CharacterModel. The model is then appended to the main or supporting list according
     * to the stored role.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot){
        CharacterModel characterModel=new CharacterModel();
        Map<String,Object> metadata= (Map<String, Object>) documentSnapshot.getData().get("data");
        characterModel.setName((String)metadata.get("name"));
        Map<String,Object> imagesMetadata=(Map<String, Object>)metadata.get("images");
        Map<String,Object> jpgMetadata=(Map<String, Object>)imagesMetadata.get("jpg");
        String image_url=(String) jpgMetadata.get("image_url");
        // If the URL equals the fixed one compared here, the picture is stored as an empty string.
        // CharactersAdapter treats an empty picture as a cue to show its error image instead of
        // loading one.
        if (!image_url.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")) {
            characterModel.setMain_picture(image_url);
        }else {
            characterModel.setMain_picture("");
        }
        characterModel.setDocId(documentSnapshot.getId());
        characterModel.setLikes(documentSnapshot.getLong("likes").intValue());
        // The model is added once per charactersIds entry with the same id. An entry whose role is
        // anything other than "Main" goes to the supporting list.
        for (CharacterId i : charactersIds){
            if (i.getMal_id().equals(documentSnapshot.getId())) {
                if (i.getRole().equals("Main")) {
                    charMainItems.add(characterModel);
                }else {
                    charSupItems.add(characterModel);
                }
            }
        }
    }
    /**
     * Only the main adapter is notified here. Both lists are empty at this point anyway, because
     * the load has not started.
     */
    private void clearData(){
        charactersIds.clear();
        charMainItems.clear();
        charSupItems.clear();
        charMainAdapter.notifyDataSetChanged();
    }
    private void initRecyclerView(View view){
        mainCharRecyclerView=view.findViewById(R.id.characters_recycler_view);
        supCharRecyclerView=view.findViewById(R.id.characters_recycler_view2);
        // Each list needs its own LayoutManager instance, because a RecyclerView cannot share one
        // with another RecyclerView.
        layoutManager=new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        layoutManager2=new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        mainCharRecyclerView.setLayoutManager(layoutManager);
        supCharRecyclerView.setLayoutManager(layoutManager2);
        mainCharRecyclerView.setItemAnimator(null);
        mainCharRecyclerView.setHasFixedSize(true);
        supCharRecyclerView.setItemAnimator(null);
        supCharRecyclerView.setHasFixedSize(true);
        // A type of 1 makes CharactersAdapter inflate the small row layout; 0 would select the
        // full-size layout.
        charMainAdapter=new CharactersAdapter(getContext(),charMainItems,1);
        mainCharRecyclerView.setAdapter(charMainAdapter);
        charSupAdapter=new CharactersAdapter(getContext(),charSupItems,1);
        supCharRecyclerView.setAdapter(charSupAdapter);
    }
    private void loadCharacters(){
        List<Task> tasks=new ArrayList<>();
        // Each role query is capped at ten documents. showResults relies on this: a count of
        // exactly ten is the signal that more characters may exist.
        Task<QuerySnapshot> charactersList =FirebaseFirestore.getInstance().collection(collectionRef)
                .whereEqualTo("role","Main").limit(10).get();
        Task<QuerySnapshot> charactersList2 =FirebaseFirestore.getInstance().collection(collectionRef)
                .whereEqualTo("role","Supporting").limit(10).get();
        tasks.add(charactersList);
        tasks.add(charactersList2);
        // whenAllSuccess yields results in the order the tasks were given, so index 0 holds main
        // and index 1 holds supporting. If either query fails, the failure listener runs instead.
        Task<List<QuerySnapshot>> task= Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (task!=null){
            task.addOnSuccessListener((OnSuccessListener<List<QuerySnapshot>>) list -> {
                // The callback can arrive after the fragment is detached. Returning early avoids
                // getResources and view updates on a fragment with no host.
                if (!isAdded()) return;
                if (list.size()>0){
                    for (int i=0;i<list.size();i++){
                        for (DocumentSnapshot documentSnapshot:list.get(i)){
                            CharacterId characterId=new CharacterId();
                            characterId.setMal_id(documentSnapshot.getId());
                            characterId.setRole(documentSnapshot.getString("role"));
                            charactersIds.add(characterId);
                        }
                    }
                    // Both queries succeeded but matched no documents, so the fixed no-characters
                    // message is shown and the second round is skipped.
                    if (charactersIds.size()==0){
                        showMessage("لم يتم اضافة الشخصيات حتي الان.");
                    }else {
                        loadCharactersData();
                    }
                }else {
                    if (charactersList.getException()!=null){
                        StaticMethods.printError(charactersList.getException().getMessage());
                    }
                    showMessage(getResources().getString(R.string.error_in_loading));
                }
            });
            task.addOnFailureListener(e -> {
                if (!isAdded()) return;
                StaticMethods.printError(e.getMessage());
                showMessage(getResources().getString(R.string.error_in_loading));
            });
        }
    }
    /**
     * Issues one query per collected id against "characters_list", filtering on the document id,
     * so each query returns at most one document. Ids with no matching document simply contribute
     * nothing.
     */
    private void loadCharactersData(){
        List<Task> tasks=new ArrayList<>();
        for (int i=0;i<charactersIds.size();i++){
            Task<QuerySnapshot> task=FirebaseFirestore.getInstance().collection("characters_list")
                    .whereEqualTo(FieldPath.documentId(),charactersIds.get(i).getMal_id()).get();
            tasks.add(task);
        }
        Task<List<QuerySnapshot>> tasksList= Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (tasksList!=null){
            tasksList.addOnSuccessListener((OnSuccessListener<List<QuerySnapshot>>) list -> {
                if (list.size()>0){
                    for (int i=0;i<list.size();i++){
                        for (DocumentSnapshot documentSnapshot:list.get(i)){
                            addObjectToItems(documentSnapshot);
                        }
                    }
                    // Called even if some ids had no document, so a list can end up shorter than
                    // its id count.
                    showResults();
                }
            });
            tasksList.addOnFailureListener(e -> {
                if (!isAdded()) return;
                StaticMethods.printError(e.getMessage());
                showMessage(getResources().getString(R.string.error_in_loading));
            });
        }
    }
    private void showLoading(){
        lottieAnimationView.setVisibility(View.VISIBLE);
    }
    private void showMessage(String message){
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
    }
    /**
     * Sorts each list by likes in descending order, with ties keeping their relative order because
     * Collections.sort is stable. It then appends the more sentinel where needed and reveals the
     * results layout.
     */
    public void showResults(){
        Collections.sort(charMainItems, new Comparator<CharacterModel>() {
            @Override
            public int compare(CharacterModel o1, CharacterModel o2) {
                if (o1.getLikes() > o2.getLikes())
                    return -1;
                if (o1.getLikes() < o2.getLikes())
                    return 1;
                return 0;
            }
        });
        Collections.sort(charSupItems, new Comparator<CharacterModel>() {
            @Override
            public int compare(CharacterModel o1, CharacterModel o2) {
                if (o1.getLikes() > o2.getLikes())
                    return -1;
                if (o1.getLikes() < o2.getLikes())
                    return 1;
                return 0;
            }
        });
        // For example, ten main characters become eleven entries. The blank CharacterModel at
        // index 10 is the sentinel that the adapter renders as the more row because showMoreItem
        // is true. A list of nine gets no sentinel.
        if (charMainItems.size()==10){
            charMainAdapter.setShowMoreItem(true);
            charMainItems.add(new CharacterModel());
        }
        if (charSupItems.size()==10){
            charSupAdapter.setShowMoreItem(true);
            charSupItems.add(new CharacterModel());
        }
        // Both adapters are refreshed only now, after sorting and sentinel insertion, so rows
        // never show an unsorted intermediate state.
        charMainAdapter.notifyDataSetChanged();
        charSupAdapter.notifyDataSetChanged();
        relatedLayout.setVisibility(View.VISIBLE);
        lottieAnimationView.setVisibility(View.GONE);

    }
}
