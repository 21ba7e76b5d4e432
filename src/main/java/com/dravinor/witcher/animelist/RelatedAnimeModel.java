/*
 * Plain data holder for one related-anime entry: an integer id and a relation type string, each
 * with a getter and setter.
 */
package com.dravinor.witcher.animelist;

public class RelatedAnimeModel {
    private int mal_id;
    private String relation_type;

    public RelatedAnimeModel() {
    }


    public int getMal_id() {
        return mal_id;
    }

    public void setMal_id(int mal_id) {
        this.mal_id = mal_id;
    }

    public String getRelation_type() {
        return relation_type;
    }

    public void setRelation_type(String relation_type) {
        this.relation_type = relation_type;
    }
}
