/*
 * Turns a JSON text whose "info" object describes a video into a multi-line summary, with one
 * "{label: }value" line for each field it finds, taking the labels from the app's string
 * resources. Valid JSON without an "info" object is passed through unchanged, and input that fails
 * to parse yields null.
 */
package com.belrivio.pp.source;

import android.util.Log;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.util.TextLoader.TextTransformer;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFormatter implements TextTransformer {

    private static final String TAG = InfoFormatter.class.getSimpleName();

    @Override
    public String transform(String input) {

        // Null input comes back as null, before any parsing.
        if (input == null)
            return null;

        try {

            JSONObject jObj = new JSONObject(input);

            // optJSONObject gives null both when "info" is missing and when it is not an object,
            // so either case falls through to the unchanged return below.
            if (jObj.optJSONObject("info") != null) {

                jObj = (JSONObject) jObj.get("info");

                // In a right-to-left layout the text is wrapped in U+202B ... U+202C
                // (right-to-left embedding and its pop) once all fields are added.
                String result = "";

                // Fields go in a fixed order (genre, plot, cast, rating, director, release date),
                // whatever their order in the JSON. For example, genre "Drama" and rating "7" give
                // the genre line, a newline, then the rating line, with no trailing newline.
                if (jObj.has("genre")) {

                    result += "{" + MainActivity.appContext.getString(R.string.text_video_genre) + ": }" +
                            jObj.getString("genre");
                }

                if (jObj.has("plot") || jObj.has("description")) {

                    // The separator is added only when result already holds text, so the first
                    // field present starts the summary. "plot" wins over "description" when both
                    // exist, and "cast" wins over "actors" the same way below.
                    result += (result.length() > 0 ? "\n" : "") +
                            "{" + MainActivity.appContext.getString(R.string.text_video_plot) + ": }" +
                            jObj.getString(jObj.has("plot") ? "plot" : "description");
                }

                if (jObj.has("cast") || jObj.has("actors")) {

                    result += (result.length() > 0 ? "\n" : "") +
                            "{" + MainActivity.appContext.getString(R.string.text_video_cast) + ": }" +
                            jObj.getString(jObj.has("cast") ? "cast" : "actors");
                }

                if (jObj.has("rating")) {

                    result += (result.length() > 0 ? "\n" : "") +
                            "{" + MainActivity.appContext.getString(R.string.text_video_rating) + ": }" +
                            jObj.getString("rating");
                }

                if (jObj.has("director")) {

                    result += (result.length() > 0 ? "\n" : "") +
                            "{" + MainActivity.appContext.getString(R.string.text_video_director) + ": }" +
                            jObj.getString("director");
                }

                if (jObj.has("releasedate")) {

                    result += (result.length() > 0 ? "\n" : "") +
                            "{" + MainActivity.appContext.getString(R.string.text_video_release_date) + ": }" +
                            jObj.getString("releasedate");
                }

                if (PlayerView.rightToLeft)
                    result = "\u202B" + result + "\u202C";

                return result;
            }

            // JSON that parses but has no "info" object is returned as given, not reformatted.
            return input;

        } catch (JSONException e) {

            // Malformed JSON is logged as a warning and returned as null, the same as null input.
            Log.w(TAG, e.getMessage(), e);
            return null;
        }
    }
}
