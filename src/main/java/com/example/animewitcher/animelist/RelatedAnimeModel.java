/*
 * Holds one related-anime entry, a numeric id and a relation type string, each with a plain getter
 * and setter.
 */
package com.example.animewitcher.animelist;

public class RelatedAnimeModel {
  private int mal_id;
  private String relation_type;

  public int getMal_id() {
    return mal_id;
  }

  public String getRelation_type() {
    return relation_type;
  }

  public void setMal_id(int mal_id) {
    this.mal_id = mal_id;
  }

  public void setRelation_type(String relation_type) {
    this.relation_type = relation_type;
  }
}
