package com.zalvadex.stresslocator.model;

import java.util.ArrayList;

/**
 * Gson container of the server queries kept after a failed send; StressLocatorHttpClient keeps it
 * in a file and sends the queries again at the next start.
 */
public class ServerQueriesJson {

    /** Each query is {path with its parameters, JSON body}. */
    public ArrayList<String[]> queries = new ArrayList<String[]>();

    public static void main(String[] args) {
    }

}
