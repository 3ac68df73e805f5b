package com.zalvadex.stresslocator.model;

/**
 * Holds only an empty main method.
 */
class ServerQueriesJson {


    public static void main(String[] args) {
    }

}
