/*
 * Five plain int counters with getters and setters; nothing here sums them or computes an average.
 */
package com.dravinor.witcher.models;

/**
 * The "rate" map of an episode: how many users gave it one to five stars. Missing counts read 0.
 */
public class EpisodeRate {
    /**
     * One counter per star value. For an average a reader weights each count by its star: counts
     * 2, 0, 1, 0, 3 give (2 + 3 + 15) / 6 ≈ 3.33.
     */
    private int star1;
    private int star2;
    private int star3;
    private int star4;
    private int star5;

    public EpisodeRate() {
    }

    public int getStar1() {
        return star1;
    }

    public void setStar1(int star1) {
        this.star1 = star1;
    }

    public int getStar2() {
        return star2;
    }

    public void setStar2(int star2) {
        this.star2 = star2;
    }

    public int getStar3() {
        return star3;
    }

    public void setStar3(int star3) {
        this.star3 = star3;
    }

    public int getStar4() {
        return star4;
    }

    public void setStar4(int star4) {
        this.star4 = star4;
    }

    public int getStar5() {
        return star5;
    }

    public void setStar5(int star5) {
        this.star5 = star5;
    }
}
