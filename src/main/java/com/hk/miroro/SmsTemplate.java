/*
 * Lists SMS templates stored through DatabaseHandler and lets the user pick one, add a new one, or
 * edit or delete existing entries. When the table is empty on open, the string-array resource is
 * written to the database as seed templates. Tapping a row saves that row's entry under
 * "key_sms_template" in the default shared preferences and closes the screen. Each add, update or
 * delete writes to the database, reloads smsList and sets a fresh SmsAdapter, which reads the
 * smsList field directly for its count and items.
 */
package com.hk.miroro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class SmsTemplate extends Activity {

	ListView listSms;
	DatabaseHandler db;
	List<String> smsList;
	SmsAdapter adapter;
	ImageView imgAdd;
	String smsArr[];
	SharedPreferences pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.activity_sms_template);
		
		db = new DatabaseHandler(this);
		
		listSms = (ListView) findViewById(R.id.listSmsTemp);
		imgAdd = (ImageView) findViewById(R.id.btnAdd);
		smsArr = getResources().getStringArray(R.array.sms_templates);
		
		smsList = db.getAllSms();
		// Seeding runs only when no templates exist, so deleting all of them brings the defaults
		// back on the next open.
		if(smsList.size() == 0){
			db.addAllTemplates(smsArr);
			smsList = db.getAllSms();
		}
		
		adapter = new SmsAdapter(this);
		listSms.setAdapter(adapter);
		
		listSms.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				SharedPreferences.Editor edit = pref.edit();
				// Stores the entry unsplit, id suffix included, unlike the text the row displays.
				edit.putString("key_sms_template", smsList.get(pos));
				edit.commit();
				
				finish();
				
			}
		});
		
		imgAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				openAddDialog();
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sms_template, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu items are handled here; every selection goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void openAddDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Set Template");
		
		View view = getLayoutInflater().inflate(R.layout.dialog_add_sms_template, null);
		final EditText editSms = (EditText) view.findViewById(R.id.editSmsTemp);
		builder.setView(view);
		
		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String sms = editSms.getText().toString();
				// Empty text is refused with a toast, but whitespace-only text is still added.
				if(!sms.equals("")){
					dialog.dismiss();
					db.addSMSTemplate(sms);
					smsList = db.getAllSms();
					// A new adapter is set instead of notifying the old one, so the list is
					// rebuilt from the reloaded smsList.
					adapter = new SmsAdapter(SmsTemplate.this);
					listSms.setAdapter(adapter);
				}else{
					Toast.makeText(SmsTemplate.this, "Please enter text", Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * id is the numeric suffix parsed from the entry; the dialog reuses the add layout, prefilled
	 * with the current text.
	 */
	private void openEditDialog(String sms, final int id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Edit Template");
		
		View view = getLayoutInflater().inflate(R.layout.dialog_add_sms_template, null);
		final EditText editSms = (EditText) view.findViewById(R.id.editSmsTemp);
		builder.setView(view);
		
		editSms.setText(sms);
		
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String sms = editSms.getText().toString();
				if(!sms.equals("")){
					dialog.dismiss();
					db.updateSmsTemplate(sms, id);
					smsList = db.getAllSms();
					adapter = new SmsAdapter(SmsTemplate.this);
					listSms.setAdapter(adapter);
				}else{
					Toast.makeText(SmsTemplate.this, "Please enter text", Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		}).create().show();
	}
	
	class SmsAdapter extends BaseAdapter{

		LayoutInflater inflater;
		
		public SmsAdapter(Context context){
			inflater = SmsTemplate.this.getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			
			// The count follows the smsList field at call time, so reassigning smsList changes
			// what this adapter shows.
			return smsList.size();
		}

		@Override
		public String getItem(int pos) {
			
			return smsList.get(pos);
		}

		@Override
		public long getItemId(int id) {
			
			// Every row reports id 0; the template id is carried in the entry text instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled, so the listeners below are set again on each call and capture
			// this position's strArr.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.sms_lay_row, null);
			}
			
			TextView txtSms = (TextView) convertView.findViewById(R.id.txtSms);
			LinearLayout imgEdit = (LinearLayout) convertView.findViewById(R.id.btnEdit);
			LinearLayout imgDelete = (LinearLayout) convertView.findViewById(R.id.btnDelete);
			
			// Each entry holds the template text and its id, separated by ';'.
			final String strArr[] = getItem(position).split(";(?=[^;]*$)");
			// Split at the last ';' only, so text that holds a ';' stays whole and strArr[1] is
			// the id.
			txtSms.setText(strArr[0]);
			
			// Example: "Call me later;7" gives strArr {"Call me later", "7"}, and "a;b;3" gives
			// {"a;b", "3"}.
			imgEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					openEditDialog(strArr[0], Integer.parseInt(strArr[1]));
				}
			});
			
			imgDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SmsTemplate.this);
					builder.setTitle("Andro Call Answering");
					builder.setMessage("Do you want to delete this sms template?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// Deletes by the id parsed from the entry, then reloads the list and
							// rebuilds the adapter so the row disappears.
							db.deleteSms(Integer.parseInt(strArr[1]));
							smsList = db.getAllSms();
							adapter = new SmsAdapter(SmsTemplate.this);
							listSms.setAdapter(adapter);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
						}
					}).create().show();
				}
			});
			return convertView;
		}
		
	}

}
