/*
 * Lets the user pick a file or directory by browsing one directory per activity instance. Browsing
 * starts at startDir, or at its containing folder, or else at external storage. Tapping a
 * subdirectory opens a new instance for it with the same options; when that one finishes with
 * RESULT_OK, this one finishes with the same chosenDir, so the choice passes back through every
 * open level. Tapping a file, or the button for the current directory, finishes with that path,
 * with the caller extra passed through unchanged.
 */
package com.belrivio.pp.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.alexplay.appax.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePicker extends ListActivity
{
	private File currentDir;
	/**
	 * Set by listEntries when a parent exists, which it puts at index 0; buildLabels reads it, so
	 * listEntries must run first.
	 */
	private boolean hasParent = false;
	private boolean showHidden = false;
	private boolean selectDir = false;
	private String filterExt = null;
	private String caller = null;
	
	/**
	 * Returns the parent first, then visible subdirectories, then, unless directoriesOnly, files
	 * ending in requireExt, each group in sorted order; an unreadable directory yields only the
	 * parent.
	 */
	private ArrayList<File> listEntries(boolean directoriesOnly, boolean showHidden, String requireExt)
	{
		ArrayList<File> entries = new ArrayList<File>();
		
		File parentDir = currentDir.getParentFile();
		
		if (parentDir != null) {
			hasParent = true;
			entries.add(parentDir);
		}
		
		if (!currentDir.canRead()) {
			return entries;
		}
		
		File[] dirs = currentDir.listFiles();
		// listFiles can return null on an I/O error even after canRead, so only the parent is kept.
		if (dirs == null) {
			return entries;
		}
		Arrays.sort(dirs);
		
		//first all directories
		for (File entry : dirs) {
			if (entry.isDirectory()) {
				if (showHidden == true || entry.isHidden() == false) {
					entries.add(entry);
				}
			}
		}
		
		if (!directoriesOnly) {
			//then all files
			for (File entry : dirs) {
				if (entry.isFile()) {
					if (showHidden == true || entry.isHidden() == false) {
						// A null or empty requireExt accepts every file.
						if (TextUtils.isEmpty(requireExt) || entry.getName().endsWith(requireExt)) {
							entries.add(entry);
						}
					}
				}
			}
		}
		
		return entries;
	}

	private void finishWithDir(String curDir)
	{
	    Intent intent = new Intent();
	    intent.putExtra("chosenDir", curDir);
	    intent.putExtra("caller", caller);
	    setResult(RESULT_OK, intent);
	    finish();
	}

	private String[] buildLabels(ArrayList<File> adapterEntries)
	{
		String[] labels = new String[adapterEntries.size()];
		
		int i = 0;
		for (File entry: adapterEntries) {
			if (i == 0 && hasParent) {
				labels[0] = "[..]";
			} else if (entry.isDirectory()) {
				labels[i] = "[" + entry.getName() + "]";
			} else {
				labels[i] = entry.getName();
			}
			i++;
		}
		return labels;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only results from the child instance started below count; its chosenDir is handed on, or
	    // null when it returned no extras.
	    if (requestCode == 23522432 && resultCode == RESULT_OK) {
	    	Bundle extras = data.getExtras();
	    	finishWithDir(extras == null ? null : (String) extras.get("chosenDir"));
	    }
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        
        currentDir = Environment.getExternalStorageDirectory();
        
	    if (extras != null) {
	    	String intentStartDir = extras.getString("startDir");
	    	showHidden = extras.getBoolean("showHidden", false);
	    	// selectDir defaults to true only when extras exist; without extras it stays false, so
	    	// files are listed and the button does not respond.
	    	selectDir = extras.getBoolean("selectDir", true);
	    	filterExt = extras.getString("filterExt", null);
	    	caller = extras.getString("caller", null);
	    	if (intentStartDir != null) {
	    		File startDir = new File(intentStartDir);
	    		if (startDir.isDirectory()) {
		    		currentDir = startDir;
		    	} else {
		    		// A path that is not a directory falls back to the text before its last '/',
		    		// so "/a/b/c.txt" opens "/a/b"; if that fails too, external storage is kept.
		    		int cut = intentStartDir.lastIndexOf('/');
		    		if (cut != -1) {
			    		startDir = new File(intentStartDir.substring(0, cut));
						if (startDir.isDirectory()) {
							currentDir = startDir;
						}
		    		}
		    	}
	    	}    
	    }
	    
        setContentView(R.layout.chooser_list);
        setTitle(currentDir.getAbsolutePath());
        
        Button btnChoose = (Button) findViewById(R.id.btnChoose);
        
    	String name = currentDir.getName();
    	// File.getName() is empty for the root directory.
    	if (name.length() == 0) { 
    		name = "/";
    	}
    	
    	btnChoose.setText(String.format("[%s]", name));
        btnChoose.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
            	finishWithDir(currentDir.getAbsolutePath());
            }
        });
        
        // Must follow setOnClickListener, which makes the button clickable again.
        if (!selectDir) {
        	btnChoose.setClickable(false);
        }
        
        final ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        
        // selectDir is passed as directoriesOnly, so files appear only when picking files.
        final ArrayList<File> entries = listEntries(selectDir, showHidden, filterExt);  
        final String[] labels = buildLabels(entries);

		ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.list_item, labels);
		setListAdapter(directoryList);		
        
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		    {
		    	Object label = parent.getItemAtPosition(position);
		    	// With the text filter on, the adapter position can differ from the full list, so
		    	// the clicked label is found in labels by reference to get the index shared with
		    	// entries; if none matches, the position is used as given.
		    	for (int i = 0; i < labels.length; i++) {
		    		if (labels[i] == label) {
		    			position = i;
		    			break;
		    		}
		    	}
		    	if (entries.get(position).isFile()) {
			    	finishWithDir(entries.get(position).getAbsolutePath());
		    	} else if (entries.get(position).isDirectory()) {
			    	String newDir = entries.get(position).getAbsolutePath();
			    	
			    	Intent intent = new Intent(FilePicker.this, FilePicker.class);
			    	intent.putExtra("startDir", newDir);
			    	intent.putExtra("showHidden", showHidden);
			    	intent.putExtra("selectDir", selectDir);
			    	intent.putExtra("filterExt", filterExt);
			    	intent.putExtra("caller", caller);
			    	startActivityForResult(intent, 23522432);
		    	}
		    }
		});
    }
}
