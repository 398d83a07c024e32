/*
 * A start screen offering two ways in: creating a local journal or logging in. Creating a journal
 * empties all tables and resets the lock, passcode and user before creating the journal. It then
 * marks a local, non-pro user and opens the journal list. Logging in launches LoginActivity for a
 * result, and RESULT_OK unlocks the app and opens the same list with a "fromLogin" extra.
 */
package com.talteria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginOptionActivity extends Activity {

	public static final String Tag = "LoginOption";
    
    /**
     * Request code matched in onActivityResult.
     */
    private static final int ACTIVITY_LOGIN = 0;
    
    private EditText mNewJournalName;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.login_option);
        
        Button createJournalBtn = (Button) findViewById(R.id.create_journal_btn);
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        
        createJournalBtn.setTypeface(getApp().getRobotoFont());
        loginBtn.setTypeface(getApp().getRobotoFont());
        
        mNewJournalName = (EditText) findViewById(R.id.new_journal_name);
        
        mNewJournalName.setTypeface(getApp().getRobotoFont());
        
        createJournalBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String jnName = mNewJournalName.getText().toString();
                
                if (jnName != null) {
                    // Accepts 1 to 254 characters: an empty name or one of 255 characters gets the
                    // length error toast.
                    if (jnName.length() > 0 && jnName.length() < 255) {
                        TalteriaDbAdapter dbAdapter = TalteriaDbAdapter.getInstance(getApplicationContext());
                        
                    	dbAdapter.open();
                    	
                        //delete all data first
                        dbAdapter.emptyTables();
                        getApp().setUnlocked();
                        getApp().clearPasscode();
                        getApp().logOutUser();
                        
                        long jid = -1;
                        jid = dbAdapter.createJournal(jnName);
                        
                        dbAdapter.close();
                        
                        // Only a positive id counts as created; the initial -1 and any
                        // non-positive return take the error branch.
                        if (jid > 0) {
                        	getApp().setLoggedIn();
                        	getApp().setUserPro(false);
                        	// "local" is stored as the user email for a journal kept only on the
                        	// device.
                        	getApp().setUserEmail("local");
                        	
                            // we have a journal id so go ahead and open up 
                            // that journal.
                            Intent myIntent = new Intent(getApplicationContext(), 
                                    JournalListActivity.class);
                            
                            // CLEAR_TOP removes activities above an existing JournalListActivity
                            // in the task, and finish also drops this screen.
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(myIntent);
                            
                            LoginOptionActivity.this.finish();
                        } 
                        else {
                            //we couldn't create the new journal so handle
                            //the error
                            Toast.makeText(getApplicationContext(), 
                                    R.string.journal_name_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        //The name entered wasn't a suitable length
                        Toast.makeText(getApplicationContext(), 
                                R.string.journal_name_length_error,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        
        loginBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This should call the Login Activity
                Intent i = new Intent(LoginOptionActivity.this, LoginActivity.class);
                
                startActivityForResult(i, ACTIVITY_LOGIN);        
            }
        });
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as RESULT_CANCELED after going back, leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case ACTIVITY_LOGIN:
                getApp().setUnlocked();
                Intent myIntent = new Intent(
                        this, JournalListActivity.class);
                
                myIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Only the login path adds this extra, so the receiver can tell the two ways in
                // apart.
                myIntent.putExtra("fromLogin", true);

                startActivity(myIntent);

                this.finish();
                break;
            }
        }
    }
	
	public TalteriaApplication getApp() {
		return (TalteriaApplication)getApplication();
	}
}
