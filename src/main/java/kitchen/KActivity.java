/*
 * Base activity that maps the Android lifecycle onto simpler hooks, keeps a static list of live
 * instances, and adds helpers for navigation, keyboard, dialogs, toasts and parameters. onCreate
 * records the instance in the list and with KApp before calling onBefore. onStart calls onLoad and
 * onStop calls onUnload, so subclasses override those hooks. redirect copies a map into Intent
 * extras, and the get*Param methods on the target read local values first, then those extras.
 * Through the static list, getPrevActivity and finishAll reach other screens.
 */
package kitchen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.seldevan.lib.utils.Converter;
import cn.seldevan.lib.utils.KApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KActivity extends Activity {

	/**
	 * Ordered by creation. Entries are removed in finish() and when the activity is destroyed, so
	 * an instance recreated after a configuration change is listed once.
	 */
	private static List<KActivity> _stack = new ArrayList<KActivity>();
	
	/**
	 * Holds values set through setParam; getParam checks these before the Intent extras, so a
	 * local value hides an extra of the same name.
	 */
	private Map<String, Object> _params = new HashMap<String, Object>();
	/**
	 * Set false in onResume and true in onPause; isPaused reads it.
	 */
	private boolean _isPaused = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so that the list and KApp already point at this
		// instance while the framework and onBefore run.
		_stack.add(this);
		KApp.defaultApp().setActivity(this);
		super.onCreate(savedInstanceState);
		
		onBefore();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onLoad runs on every start, including a return from the background, not only the first.
		onLoad();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		_isPaused = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_isPaused = true;
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onUnload pairs with onLoad and runs each time the activity stops.
		onUnload();
	}
	
	@Override
	public void onDestroy() {
		_stack.remove(this);
		super.onDestroy();
	}
	
	public void onBefore() {
		
	}
	
	public void onLoad() {
		
	}
	
	public void onUnload() {
		
	}
	
	public boolean isPaused() {
		return _isPaused;
	}
	
	public void hideNavigationBar() {
		// requestWindowFeature only takes effect before content is set, so call this before
		// display().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	public void finish() {
		// Removing here as well as in onDestroy keeps finishAll and getPrevActivity from seeing an
		// activity that is already finishing; removing an absent entry changes nothing.
		_stack.remove(this);
		super.finish();
	}
	
	public void display(int layoutResID) {
		setContentView(layoutResID);
	}
	
	@SuppressWarnings("unchecked")
	public void redirect(Class cls) {
		Intent intent = new Intent(this, cls);
		// REORDER_TO_FRONT brings an existing instance of cls forward instead of starting a second
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	@SuppressWarnings("unchecked")
	public void redirect(Class cls, Map<String, Object> params) {
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Only String, Boolean and Integer values are copied into the extras; values of any other
		// type are not passed on.
		for (String name : params.keySet()) {
			Object value = params.get(name);
			if (value.getClass() == String.class) {
				intent.putExtra(name, (String) value);
			} else if (value.getClass() == Boolean.class) {
				intent.putExtra(name, (Boolean) value);
			} else if (value.getClass() == Integer.class) {
				intent.putExtra(name, (Integer) value);
			}
		}
		startActivity(intent);
	}
	
	public void tapToEndEditing() {
		// The listener hides the keyboard and returns true, consuming every touch on the content
		// view.
		getWindow().getDecorView().findViewById(android.R.id.content).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return true;
			}
		});
	}
	
	public void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	public void showKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
	}
	
	public interface AlertDelegate {
		public void onCancel();
	}
	
	/**
	 * The single button calls delegate.onCancel; with a null delegate the button just closes the
	 * dialog.
	 */
	public void alert(String message, final AlertDelegate delegate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle("系统提示");  
		builder.setMessage(message);  
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int which) {  
		    	if (null != delegate) {
		    		delegate.onCancel();
		    	}
		    }
		});
		
		builder.show(); 
	}
	
	public interface ConfirmDelegate {
		public void onConfirm();
		public void onCancel();
	}
	
	public void confirm(String message, final ConfirmDelegate delegate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle("系统提示");  
		builder.setMessage(message);  
		// The positive button calls onCancel and the negative button calls onConfirm, each
		// matching its label rather than its slot.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int which) {  
		    	if (null != delegate) {
		    		delegate.onCancel();
		    	}
		    }
		});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int which) {  
		    	if (null != delegate) {
		    		delegate.onConfirm();
		    	}
		    }
		});
		
		builder.show(); 
	}
	
	public void doBack(View sender) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void setParam(String name, Object value) {
		_params.put(name, value);
	}
	
	@SuppressWarnings("rawtypes")
	public Object getParam(String name) {
		// A null local value falls back to the Intent extras, so setParam(name, null) cannot hide
		// an extra; a name absent from both gives null.
		Object value = _params.get(name);
		if (null == value) {
			Bundle bundle = getIntent().getExtras();
			if (null == bundle) {
				value = null;
			} else {
				value = bundle.get(name);
			}
		}
		return value;
	}
	
	public String getStringParam(String name) {
		Object value = getParam(name);
		if (null == value) {
			// A missing value becomes the empty string, a Double goes through Converter, and any
			// other type uses toString.
			value = "";
		} else if (value instanceof String) {
			value = (String) value;
		} else if (value instanceof Integer) {
			value = String.valueOf(value);
		} else if (value instanceof Double) {
			value = Converter.stringValue((Double)value);
		} else {
			value = value.toString();
		}
		
		return (String)value;
	}
	
	public int getIntParam(String name) {
		Object value = getParam(name);
		int ret = 0;
		if (null != value) {
			if (value.getClass() == String.class) {
				// String values are parsed, so "42" gives 42 and non-numeric text throws
				// NumberFormatException; other types, such as Long, give 0.
				ret = Integer.valueOf((String) value);
			} else if (value.getClass() == Integer.class) {
				ret = (Integer) value;
			}
		}
		return ret;
	}
	
	public boolean getBooleanParam(String name) {
		Object value = getParam(name);
		boolean ret = false;
		if (null != value) {
			// Only a real Boolean counts: the string "true" or the Integer 1 gives false.
			if (value.getClass() == Boolean.class) {
				ret = (Boolean) value;
			}
		}
		return ret;
	}
	
	public KActivity getPrevActivity() {
		// The list is in creation order, so this returns the activity created just before the
		// newest one; with fewer than two entries there is none.
		if (_stack.size() < 2) {
			return null;
		}
		return _stack.get(_stack.size() - 2);
	}
	
	public void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void finishAll() {
		if (_stack.size() > 0) {
			// Walks from the end because each finish() removes its activity from the list, which
			// keeps the lower indices valid.
			for (int i = _stack.size() - 1; i >= 0; --i) {
				_stack.get(i).finish();
			}
		}
	}
	
}
