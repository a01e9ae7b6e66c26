/*
 * Loads text from a URL on an AsyncTask, passes it through an optional transformer, and hands the
 * result to a TextRenderer. A static map keys each running task by its renderer, so starting a new
 * load for a renderer cancels the earlier one, and delivering a result removes the entry.
 */
package com.belrivio.pp.util;

import android.os.AsyncTask;
import android.util.Log;

import com.belrivio.pp.carousel.TextRenderer;
import com.belrivio.pp.source.HttpClient;

import java.util.HashMap;

public class TextLoader {
	public interface TextTransformer {
		String transform(String text);
	}
	
	private static class LoadTask extends AsyncTask<Void, String, String> {
		private String url = null;
		private TextRenderer listener = null;
		private TextTransformer transformer = null;
		
		public LoadTask(String url, TextRenderer listener, TextTransformer transformer) {
			this.url = url;
			this.listener = listener;
			this.transformer = transformer;
		}
		
		protected String loadInBackground(Void... params) {		
			if(url == null)
				return null;

			try {
				String text = HttpClient.fetch(url, "UTF-8");
				// A null transformer passes the fetched text through unchanged. A fetch or
				// transform error is logged, and the renderer then gets null.
				return transformer != null ? transformer.transform(text) : text;
			} catch (Exception e) {
				Log.e(TextLoader.getLogTag(), "Error reading from URL: " + url, e);
			}
			return null;
		}
		
		/**
		 * A cancelled task delivers null instead of its text, and the renderer's map entry is
		 * removed either way.
		 */
		protected void deliverResult(String result) {
			if (isCancelled()) {
				result = null;
			}
			listener.setText(result);
			TextLoader.runningTasks.remove(listener);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return loadInBackground(params);
		}
		
		@Override
		protected void onPostExecute (String result) {
			deliverResult(result);
		}
	}
	
	private static final String logTag = "h";
	static String getLogTag() {
		return logTag;
	}
	/**
	 * Each renderer has at most one entry. loadText replaces the entry, and cancelLoad or delivery
	 * removes it.
	 */
	private static HashMap<TextRenderer, LoadTask> runningTasks = new HashMap<TextRenderer, LoadTask>();
	
	public static void cancelLoad(TextRenderer renderer) {
		if (runningTasks.containsKey(renderer))
			runningTasks.remove(renderer).cancel(true);
	}
	
	public static void loadText(String url, TextRenderer listener, TextTransformer transformer) {
		if (listener == null) return;
		// The earlier task is cancelled before the new one takes its place in the map.
		if (runningTasks.containsKey(listener))
			runningTasks.get(listener).cancel(true);
		
		LoadTask loader = new LoadTask(url, listener, transformer);
		runningTasks.put(listener, loader);
		loader.execute();
	}
}
