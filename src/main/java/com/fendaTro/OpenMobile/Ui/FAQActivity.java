/*
 * Shows the help FAQ: onCreate takes the parsed help content from the config manager and binds it
 * to the help list. A question adapter turns it into one row per question, using the help row
 * layout.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;
import android.widget.ListView;

import com.fendaTro.OpenMobile.Ui.pager.QuestionAdapter;
import com.lycadigital.lycawifi.R;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.SecretQuestion;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends BaseActivity  
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		List<SecretQuestion> list = new ArrayList<SecretQuestion>();
		super.onCreate(savedInstanceState);
		setTitle(R.string.help_faq);
		setContentView(R.layout.help);
		ConfigManager cm = ConfigManager.getInstance(getApplicationContext());
		// The config manager singleton is fetched with the application context, and the list it
		// returns decides every row that is shown.
		list = cm.getParsedHelpContent(getApplicationContext());
		ListView listView = (ListView) findViewById(R.id.help);
		listView.setAdapter(new QuestionAdapter(this, R.layout.help_row_item, list));

	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
}
