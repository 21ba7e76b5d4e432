/*
 * Plain mutable holder for one manga chapter: a string id, a numeric chapter number and ordering
 * value, two title strings, a page count, a premium flag and the URL of the first page. Every
 * field keeps its Java default (null, 0 or false) until its setter runs, and nothing validates the
 * values or ties them to each other.
 */
package com.dravinor.witcher.activites.manga;

public class MangaChapterModel {
    private String id;
    private long chapter_number;
    private String chapter_title;
    private String chapter_title_ar;
    private long order;
    private long pages_count;
    private boolean is_premium;

    private String first_page_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getChapter_number() {
        return chapter_number;
    }

    public void setChapter_number(long chapter_number) {
        this.chapter_number = chapter_number;
    }

    public String getChapter_title() {
        return chapter_title;
    }

    public void setChapter_title(String chapter_title) {
        this.chapter_title = chapter_title;
    }

    public String getChapter_title_ar() {
        return chapter_title_ar;
    }

    public void setChapter_title_ar(String chapter_title_ar) {
        this.chapter_title_ar = chapter_title_ar;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getPages_count() {
        return pages_count;
    }

    public void setPages_count(long pages_count) {
        this.pages_count = pages_count;
    }

    public String getFirst_page_url() {
        return first_page_url;
    }

    public void setFirst_page_url(String first_page_url) {
        this.first_page_url = first_page_url;
    }

    /**
     * Accessor names repeat the underscored field names exactly, and the boolean getter adds the
     * usual is prefix to is_premium, which yields isIs_premium.
     */
    public boolean isIs_premium() {
        return is_premium;
    }

    public void setIs_premium(boolean is_premium) {
        this.is_premium = is_premium;
    }
}
