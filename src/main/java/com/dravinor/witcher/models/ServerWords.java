/*
 * Five strings with getters, setters and a no-argument constructor, so both setter-based mapping
 * and field-name JSON mapping can fill them.
 */
package com.dravinor.witcher.models;

/**
 * How to pull the video link out of a server's page: the link is the text between word1 and
 * word2, and for two-step servers the second page's link lies between word3 and word4. Read by
 * field name from Algolia JSON and by setter from Firestore.
 */
public class ServerWords {
    private String name;
    /**
     * Markers, not patterns: for a page holding file:"X", with word1 file:" and word2 ", the link
     * is X.
     */
    private String word1;
    private String word2;
    /**
     * Only two-step servers use these two.
     */
    private String word3;
    private String word4;

    public ServerWords() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWord1() {
        return word1;
    }

    public void setWord1(String word1) {
        this.word1 = word1;
    }

    public String getWord2() {
        return word2;
    }

    public void setWord2(String word2) {
        this.word2 = word2;
    }

    public String getWord3() {
        return word3;
    }

    public void setWord3(String word3) {
        this.word3 = word3;
    }

    public String getWord4() {
        return word4;
    }

    public void setWord4(String word4) {
        this.word4 = word4;
    }
}
