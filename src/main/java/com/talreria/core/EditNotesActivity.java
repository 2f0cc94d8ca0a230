/*
 * Editor for a single note passed in the intent under NOTE_PARAM. initUI styles the screen and
 * fills the text box from that note, and onClick saves the edited text as a new note, emails it,
 * or leaves. Saving replaces the old stored note with a freshly dated one rather than editing it
 * in place.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.tools.Log;

import java.util.Date;

public class EditNotesActivity extends SherlockBaseAppActivity implements View.OnClickListener 
{

	public static final String NOTE_PARAM = "note";

	public NotesManager getNotesManager() {
		return NotesManager.getInstance();
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notes_view);
    	
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
		
        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if(applicationConfiguration != null){
        	initUI(applicationConfiguration);
        }
    }
    
    @Override
	public void onClick(View v) {
		// The back button doubles as save; cancel leaves without saving.
		if (v.getId() == R.id.back) {
			String noteText = ((EditText)findViewById(R.id.NoteText)).getText().toString().trim();
			
			
			// Text is trimmed first, so input made only of whitespace counts as empty and is
			// rejected with a toast.
			if(noteText.length() > 0){
				Note oldNote = (Note)getIntent().getSerializableExtra(NOTE_PARAM);
				// Only an old note that carries a last-modified date is removed. The new note gets
				// the current time, so it is the one kept.
				if(oldNote.getLastModified() != null){
					getNotesManager().removeNote(oldNote);
				}
				
				Note note = new Note();
				note.setLastModified(new Date());
				note.setNote(noteText);
				getNotesManager().saveNote(note);
				
				Toast.makeText(this, getString(R.string.noteSaved, note.getTitle()), Toast.LENGTH_LONG).show();
				
				finish();
			}
			else{
				Toast.makeText(this, getString(R.string.noteEmpty), Toast.LENGTH_LONG).show();
			}
		}
		else if(v.getId() == R.id.email){
			// Emailing uses the current text without saving it; the temporary Note only supplies
			// the title used as the subject.
			String noteText = ((EditText)findViewById(R.id.NoteText)).getText().toString().trim();
			
			Note note = new Note();
			note.setNote(noteText);
			
		    String subject = note.getTitle();
		    String body = note.getNote() + "\n\n" + 
		    		getApplicationConfiguration().getContentFwdPreamble() +
		    		"\n\n" + getString(R.string.shareTextPostfix);

		    Utils.sendEmail(this, "", subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
		}
		else if(v.getId() == R.id.cancel){
			finish();
		}
	}
    
    @Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			findViewById(R.id.headerContainer).setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.back).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
			findViewById(R.id.cancel).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
			
		    ((TextView) findViewById(R.id.toolsTitle)).setText(applicationConfiguration.getBriefcaseItems().get("Notes").getTitle());
		    // The header text color resource is optional; an empty value keeps the layout's color.
		    if(!getString(R.string.header_text_color).isEmpty()){
		    	 ((TextView) findViewById(R.id.toolsTitle)).setTextColor(Utils.getColorValue(getString(R.string.header_text_color)));
		    }
			
			Note oldNote = (Note)getIntent().getSerializableExtra(NOTE_PARAM);
			((EditText)findViewById(R.id.NoteText)).setText(oldNote.getNote());
			
		} catch (Exception e) {
			// Any failure, such as a missing "Notes" briefcase item, is logged, and the screen
			// stays only partly set up.
			Log.e("bug", "init activity", e);
		}
	}
    
    @Override
	protected void onResume() {
    	// Facebook activation runs only when the configuration supplied an app id, and it happens
    	// before super.onResume().
    	if(ApplicationConfiguration.facebookAppId != null){
    		AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
    	}
		super.onResume();
	}
}
