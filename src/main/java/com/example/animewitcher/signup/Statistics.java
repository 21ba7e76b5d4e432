/*
 * Holds three int counters for episode views, movie views and reviews, read and written through
 * getter and setter pairs.
 */
package com.example.animewitcher.signup;

public class Statistics {

        /**
         * Each counter starts at zero, so a new instance reads as no activity; setters store any
         * value as given, negatives included.
         */
        private int episodes_views =0;
        private int movies_views = 0;
        private int reviews = 0;



        public int getEpisodes_views() {
                return episodes_views;
        }

        public void setEpisodes_views(int episodes_views) {
                this.episodes_views = episodes_views;
        }

        public int getMovies_views() {
                return movies_views;
        }

        public void setMovies_views(int movies_views) {
                this.movies_views = movies_views;
        }

        public int getReviews() {
                return reviews;
        }

        public void setReviews(int reviews) {
                this.reviews = reviews;
        }


}
