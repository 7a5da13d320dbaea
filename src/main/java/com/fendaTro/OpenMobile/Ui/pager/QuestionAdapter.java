/*
 * Shows each SecretQuestion as a row, with its question and answer text in two TextViews of the
 * given layout.
 */
package com.fendaTro.OpenMobile.Ui.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lycadigital.lycawifi.R;
import com.sollevel.config.SecretQuestion;

import java.util.List;

public class QuestionAdapter extends ArrayAdapter<SecretQuestion>{

	private LayoutInflater inflater;
	private int layoutResId;
	
	public QuestionAdapter(Context context, int textViewResourceId, List<SecretQuestion> objects) 
	{
		super(context, textViewResourceId, objects);
		// The same resource id goes to ArrayAdapter and is used here as the whole row layout,
		// which must contain R.id.question and R.id.answer.
		layoutResId = textViewResourceId;
		this.inflater = LayoutInflater.from(context);
	
	}
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{  
		
		// Each call inflates a fresh row from layoutResId with no parent.
		View view = inflater.inflate(layoutResId, null);
		
		SecretQuestion question = getItem(position);
		
		TextView tv = (TextView)view.findViewById(R.id.question);
		tv.setText(question.getQuestion());
		
		tv = (TextView)view.findViewById(R.id.answer);
		tv.setText(question.getAnswer());
		
		return view;
	}
}
