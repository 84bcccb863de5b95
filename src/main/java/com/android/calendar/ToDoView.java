/*
 * Shows to-do lists beside the items of the selected list, loads both from a content provider
 * through a chain of asynchronous queries, and turns clicks, menu commands and hardware keys into
 * edits. A refresh starts in eventsChanged, which fetches all lists. Each reply then starts the
 * next query: one status count per list, then the items of the selected list, then one alarm
 * lookup per to-do that has alarms. currentQuery marks a chain in progress, so a second refresh is
 * refused until clearOperation resets it, while side decides which ListView the arrow, Enter and
 * Space keys act on. Item creation, editing and deletion are sent to CalendarController, while
 * list creation, list deletion and status changes go through PlanetToDoHelper.
 */
package com.android.calendar;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.calendar.ToDoListAdapter.ToDoItem;
import com.android.calendar.ToDoListListAdapter.ToDoList;
import com.android.calendar.planet.CopyToDoHelper;
import com.android.calendar.planet.JulianDateTime;
import com.android.calendar.planet.PlanetToDo;
import com.android.calendar.planet.PlanetToDoContract;
import com.android.calendar.planet.PlanetToDoHelper;
import com.android.calendar.planet.PlanetToDoList;
import com.pripla.gemagenda.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own click, item-click, editor, dialog and permission listener, so every callback
 * lands on the shared fields below.
 */
public class ToDoView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
		ToDoListAdapter.TypeListener, TextView.OnEditorActionListener, ToDoListListAdapter.TypeListener,
		QuestionDialog.Listener, AllInOneActivity.PermissionCallback {
	
	private static final long ONE_MINUTE = 60000L;
	
	private static final boolean DEBUG=false;
	
	/**
	 * While set, receives every key event ahead of the view's own handling in dispatchKeyEvent.
	 */
	public interface KeyListener {
		boolean dispatchKeyEvent(KeyEvent event);
	}
	
	/**
	 * Used while a list name is typed. Escape or Back cancels creation on key down, every other
	 * key goes to the name field, and every event is reported handled so none reaches list
	 * navigation.
	 */
	private class CreateListKeyListener implements KeyListener {
		View ourView;
		
		CreateListKeyListener(View v) {
			ourView=v;
		}
		
		public boolean dispatchKeyEvent(KeyEvent e){
			int code=e.getKeyCode();
			if (code==KeyEvent.KEYCODE_ESCAPE || code==KeyEvent.KEYCODE_BACK){
				if (e.getAction()==KeyEvent.ACTION_DOWN) cancelListCreate();
			} else {
				ourView.dispatchKeyEvent(e);
			}
			return true;
		}
	}

	/**
	 * Delivers every query reply to onQueryComplete, where the token chooses the next step of the
	 * chain.
	 */
	QueryHandler mHandler;

	CalendarController mController;

	/**
	 * Reply tokens for QueryHandler; currentQuery holds the token of the last query started, and 0
	 * means no chain is running.
	 */
	private static final int TOKEN_TODO = 1 << 0;
	private static final int TOKEN_TODOLIST = 1 << 2;
	private static final int TOKEN_TODOLIST_INFO = 1 << 4;
	private static final int TOKEN_TODO_ALARMS = 1 << 5;

	private static final String PLAY_STORE = "https://play.google.com/store/apps/details?id=";
	private static final String APP_PACKAGE = "com.pripla.gemagenda";
	
	/**
	 * Holds what checkPermission returned; nothing shown here reads it.
	 */
	boolean gotPermission;

	/**
	 * Position in currentItems of the alarm lookup in flight; the TOKEN_TODO reply resets it to 0
	 * and each alarm reply advances it by one.
	 */
	int todoIndex;
	/**
	 * Dialog kinds; question records the last one shown so button() and dismissed() know which
	 * answer they are handling.
	 */
	private static final int QUESTION_NONE = -1;
	private static final int QUESTION_DELETE_LIST = 0;
	private static final int QUESTION_GRANT_PERMISSION = 1;
	private static final int QUESTION_INSTALL_APP=2;
	private static final int QUESTION_INSTALL_SYNC=3;
	
	public static final String TODO_PERMISSION="com.Pripla.PlanetSyncAdapter.permission.calendar_read";

	/**
	 * List chosen for deletion, held from doListDelete until the dialog's button or its dismissal
	 * clears it.
	 */
	PlanetToDoList deleteList;
	
	int question;
	
	private static final String SYNC_PACKAGE="com.Pripla.PlanetSyncAdapter";
	
	/**
	 * Token of the query chain in progress, or 0 when idle; startQuery sets it and clearOperation
	 * resets it.
	 */
	int currentQuery = 0;
	
	public void cleanup() {
		
	}
	
	/**
	 * Collects typed characters; the first one starts a new to-do that carries this same buffer
	 * object, and later ones only append to it.
	 */
	StringBuffer keyBuffer=new StringBuffer();

	private final Runnable mCancelCallback = new Runnable() {
		public void run() {
			handleCancel();
		}
	};

	/**
	 * Both overloads store type in question before showing the dialog, so the answer can be routed
	 * by kind.
	 */
	private void showQuestion(int type, String q, String a) {
		question = type;
		QuestionDialog qd = QuestionDialog.newInstance(q, a, this);
		qd.show(((AppCompatActivity)getContext()).getFragmentManager(), "dySum");
	}

	private void showQuestion(int type, int q, int a, int b1, int b2) {
		question = type;
		QuestionDialog qd = QuestionDialog.newInstance(q, a, b1, b2, this);
		qd.show(((AppCompatActivity)getContext()).getFragmentManager(), "dySum");
	}

	private void Log(String mess) {
		Logger.LogMessage(Logger.INFO1, mess);
	}

	private void handleCancel() {
		Logger.LogMessage(Logger.INFO1, "Cancel called");
	}
	
	/**
	 * Runs each step of the query chain; every step except the last starts the next query from
	 * inside this callback.
	 */
	private class QueryHandler extends AsyncQueryHandler{

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}
		
		protected void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			// A null cursor ends the reply without further steps.
			if (cursor == null) {
				return;
			}
			// Replies arriving after the activity has started finishing are dropped, and their
			// cursor is closed.
			Activity activity = (Activity) getContext();
			if (activity == null || activity.isFinishing()) {
				cursor.close();
				return;
			}
			switch (token) {
			// The item list is rebuilt only when the result differs from currentItems; the alarm
			// walk then ends the chain. An unchanged result ends the chain at once.
			case TOKEN_TODO:
				ArrayList<PlanetToDo> todos = PlanetToDoHelper.getToDos(cursor);
				if (changed(todos)){
					currentItems=todos;
					ArrayList<ToDoItem> newList = new ArrayList<ToDoItem>();
					for (int i = 0; i < todos.size(); i++) {
						PlanetToDo it = todos.get(i);
						newList.add(new ToDoItem(it.getPriority(), it.isCompleted(), helper
								.getDescription(it), it.getListId(), it.getTodoId(), it
								.getTextColour(), it.getTextStyle()));
					}
					// Starts at row 0; setList may then move the cursor to the row of the
					// remembered currentItemId.
					currentItemIndex=0;
					setList(ITEM_SIDE, newList);
					todoIndex=0;
					setSide(ITEM_SIDE);
					requestNextAlarm();
				} else {
					clearOperation(2);
				}
				break;
			// Replaces the cached lists, then counts the entries of each one in turn.
			case TOKEN_TODOLIST:
				toDoLists = PlanetToDoHelper.getToDoLists(cursor);

				// After a list is created, its id is in newList. Finding it here makes it current,
				// switches to the item side and resets newList, so later refreshes keep the user's
				// own selection.
				if (newList!=-1){
					for (int i=0;i<toDoLists.size();i++){
						PlanetToDoList t = toDoLists.get(i);
						if (t.getID()==newList){
							currentListIndex=i;
							newList=-1;
							side=ITEM_SIDE;
							currentItemIndex=0;
							Log("Selected list " + currentListIndex + " for new list");
							break;
						}
					}
				}
				
				// Restarts the per-list walk at the first list; requestNextInfo issues one count
				// query at a time.
				listIndex=0;
				requestNextInfo();
				break;
			case TOKEN_TODOLIST_INFO:
				try{
					// Each row is one entry, and column 0 holds its status. For rows with statuses
					// completed, open, completed this stores 3 entries and 2 ticked.
					int count=cursor.getCount();
					int ticked=0;
					while (cursor.moveToNext()){
						int check=cursor.getInt(0);
						if (check==PlanetToDo.STATUS_COMPLETED) ticked++;
					}
					// listIndex still points at the list the query was started for, because the
					// counts are requested strictly in list order.
					PlanetToDoList list=toDoLists.get(listIndex);
					list.setEntries(count, ticked);
					listIndex++;
					requestNextInfo();
				} finally{
					cursor.close();
				}
				break;
			case TOKEN_TODO_ALARMS:
				try{
					if (cursor.moveToNext()){
						int time=cursor.getInt(1);
						int type=cursor.getInt(2);
						cursor.getString(3);
						long id=currentItems.get(todoIndex).getTodoId();
						for (int i=0;i<itemAdapter.getCount();i++){
							ToDoItem item=itemAdapter.getItem(i);
							if (id==item.id){
								item.alarmType=type;
								Log("Adding reminder " + time + " " + type + " for " + item.id + " " + item.text);
							}
						}
					}
					// Moves on even when no alarm row came back, so the walk always reaches the
					// end.
					todoIndex++;
					requestNextAlarm();
				} finally{
					cursor.close();
				}
				break;
			default:
				cursor.close();
				break;
			}
			
		}
	}
	
	/**
	 * Builds the layout, sets colours and button drawables from the theme, and creates the default
	 * list. defid keeps the helper's answer: 0 or more is treated as usable, -2 as needing the
	 * permission and -3 as needing the provider app.
	 */
	public ToDoView(Activity activity, long millis, CalendarController controller,
			ViewSwitcher viewSwitcher, EventLoader eventLoader, String timeZone,
			YearTimeSetter set) {
		super(activity);
		
		// The cast requires the hosting activity to be an AllInOneActivity.
		scale=((AllInOneActivity)activity).getScale();
		mEventLoader=eventLoader;
		mController=controller;
		mTimezone=timeZone;
		mTime=Calendar.getInstance();
		mTime.setTimeInMillis(millis);
		keyListener=null;

		mHandler=new QueryHandler(activity.getContentResolver());
		
		LayoutInflater li = LayoutInflater.from(activity);
		// Inflated without a parent and then added with MATCH_PARENT on both axes, so the layout
		// fills this view.
		parent = (LinearLayout) li.inflate(R.layout.to_do_list, null);
		LayoutParams pp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(parent, pp);
		
		String themes=Utils.getTheme(activity);
		Resources res=activity.getResources();
		// Only the button drawables, the text colour and mDark differ between the themes; the
		// background and header colours are the same resources in both.
		if (themes.equals("dark")) {
			buttonBackHigh=R.drawable.create_event_button_background_dark_high;
			buttonBack = R.drawable.create_event_button_background_dark;
			mDark=true;
			backColour=res.getColor(R.color.psion_day_background);
			textColour=res.getColor(R.color.psion_month_text_dark);
			headerColour = res.getColor(R.color.psion_day_header);
		} else {
			mDark=false;
			buttonBackHigh=R.drawable.create_event_button_background_light_high;
			buttonBack = R.drawable.create_event_button_background_light;
			textColour=res.getColor(R.color.psion_month_text_light);
			headerColour = res.getColor(R.color.psion_day_header);
			backColour=res.getColor(R.color.psion_day_background);
		}
		configureText(R.id.list_name);
		configureText(R.id.list_name_static);
		selectButton(R.id.create_list, false);
		selectButton(R.id.delete_list, false);
		setBackColour(R.id.holder1, backColour);
		setBackColour(R.id.holder2, backColour);
		helper=new PlanetToDoHelper(getContext());
		String defname=res.getString(R.string.todo_defname);
		// Result codes from this call decide whether list creation is allowed and which prompt
		// askPermissionQuestion shows.
		defid=helper.createDefaultToDoList(defname);
		int count=helper.getToDoCount();
		Log("ID for def " + defid + " count is " + count);
		setListener(parent, R.id.create_list);
		setListener(parent, R.id.delete_list);
		askPermissionQuestion(false);
	}

	private void setImage(int id,int res) {
		ImageView im=(ImageView) findViewById(id);
		if (im!=null) im.setImageResource(res);
	}

	/**
	 * Returns the view, or null when the id is absent from the layout.
	 */
	private TextView configureText(int id) {
		TextView tx=(TextView) findViewById(id);
		if (tx!=null){
			tx.setTextColor(textColour);
			tx.setTypeface(CalendarApplication.getTypeface());
		}
		return tx;
	}
	
	private void setBackColour(int id,int colour) {
		View tx=findViewById(id);
		if (tx!=null) tx.setBackgroundColor(colour);
	}

	private void setText(int id, String t) {
		TextView tx=(TextView) findViewById(id);
		if (tx!=null) tx.setText(t);
	}

	private void setListener(LinearLayout parent, int id) {
		View v=parent.findViewById(id);
		if (v!=null) v.setOnClickListener(this);
	}

	/**
	 * Creating a list works only once defid is usable; otherwise the click repeats the install or
	 * permission prompt.
	 */
	public void onClick(View view) {
		int id=view.getId();
		if (id==R.id.create_list){
			if (defid>=0) doCreateList();
			else {
				askPermissionQuestion(false);				
			}
		} else if (id==R.id.delete_list){
			doListDelete();
		}
	}
	
	/**
	 * Only a true now does any work. The id of the item under the cursor is kept so setList can
	 * put the cursor back on that same item after the rebuild: id 42 at row 3 that comes back at
	 * row 1 leaves the cursor at row 1. The list query passes true, so it is dropped while another
	 * chain is running.
	 */
	public void eventsChanged(boolean now) {
		if (now){
			if (itemAdapter!=null) currentItemId=itemAdapter.getCursorId(currentItemIndex);
			else currentItemId=-1;
			Log("ToDo changed got " + currentItemId + " for cursor " + currentItemIndex);

			if (defid>=0){
				Uri uri=PlanetToDoContract.ToDoList.CONTENT_URI;
				startQuery(TOKEN_TODOLIST, null, uri,
						PlanetToDoHelper.GET_ALL_TODOLIST_PROJECTION, null, null, null, true);
			} else {
				Log("Ignoring change result defid=" + defid);
			}
		}
	}

	/**
	 * Compares whole day numbers made by integer division of milliseconds by the day length. A
	 * target one day after the shown day gives 1, the same day gives 0, and earlier days give
	 * negative values.
	 */
	public int compareToVisibleTimeRange(Time goToTime) {
		long gotoDay=goToTime.toMillis(false)/JulianDateTime.MS_PER_DAY;
		long ourDay=mTime.getTimeInMillis()/JulianDateTime.MS_PER_DAY;
		return (int) (gotoDay-ourDay);
	}

	public void setDay(long millis) {
		mTime.setTimeInMillis(millis);
	}

	public void giveSeek(long percent){
		// No item list exists until the first to-do query has answered.
		if (itemAdapter!=null) itemAdapter.setScale((int) percent);
	}

	private static final int MODE_NORMAL=0;
	private static final int MODE_CREATE_LIST=1;
	private static final long ONE_DAY=JulianDateTime.MS_PER_DAY;
	private static final long ONE_HOUR=JulianDateTime.MS_PER_HOUR;

	// -1: nothing copied yet; copyOp names a real id, which the paste log resolves.
	long copyOp=R.id.cut, copyToDoId=-1, copyToDoListId=-1;
	int mode = MODE_NORMAL;

	/**
	 * An empty state list, so list rows get no selector or divider graphics of their own.
	 */
	StateListDrawable divider = new StateListDrawable();

	/**
	 * Sides are named by their ListView ids, so onItemClick can compare the clicked AdapterView's
	 * id against them directly.
	 */
	private static final int LIST_SIDE = R.id.list2;
	private static final int ITEM_SIDE = R.id.list1;
	int side = ITEM_SIDE;

	LinearLayout parent;
	Calendar mTime;

	KeyListener keyListener;

	/**
	 * Id of a list just created and not yet selected, or -1.
	 */
	long newList = -1;

	String mTimezone;

	int textColour;
	int headerColour;
	int backColour;
	int buttonBack;
	int buttonBackHigh;
	boolean mDark;
	
	/**
	 * Does nothing until the first item list exists.
	 */
	public void handleMenu(long id) {
		if (itemAdapter == null) {
			return;
		}
		if (id == R.id.edit_entry) {
			if (side == ITEM_SIDE) selectItem(currentItemIndex, false);
		} else if (id == R.id.to_do_view_menu_id_todoAdd) {
		} else if (id == R.id.to_do_view_menu_id_todoDel) {
			if (side == ITEM_SIDE) doDelete();
		} else if (id == R.id.cut || id == R.id.copy) {
			try {
				ToDoItem it = itemAdapter.getItem(currentItemIndex);
				if (it != null) {
					// Records what to copy and from where; the copy itself starts on the paste
					// command, with R.id.copy choosing the second mode of startOperation.
					copyOp = id;
					copyToDoId = it.id;
					copyToDoListId = it.lid;
					Log("Would " + getResourceName((int) copyOp) + " item " + copyToDoId
							+ " from list " + copyToDoListId);
				}
			} catch (Exception e) {
				Log("Threw " + e + "trying to " + getResourceName((int) id));
			}
		} else if (id == R.id.to_do_view_menu_id_todoPaste) {
			// Pastes into the current list, and only when it differs from the source list and an
			// item is recorded. Clearing copyToDoId afterwards allows one paste per cut or copy.
			long list = getCurrentId();
			Log("Doing " + getResourceName((int) copyOp) + " item " + copyToDoId + " from list "
					+ copyToDoListId + " to " + list + " current is " + currentItemIndex);
			if (list != copyToDoListId && copyToDoId != -1) {
				CopyToDoHelper copy = new CopyToDoHelper(getContext());
				copy.startOperation(copyOp == R.id.copy, copyToDoId, list);
				copyToDoId = -1;
			}
		}
	}

	private String getDate(long when) {
		Date d = new Date(when);
		return d.toString();
	}

	/**
	 * The item adapter is replaced on each call, so the cursor is set again. On the item side it
	 * is currentItemIndex, moved to the row holding currentItemId when that id is still present
	 * and to row 0 when it is gone; on the list side the item cursor is hidden with -1.
	 */
	private void setList(int list, ArrayList<ToDoItem> todos) {
		itemAdapter = new ToDoListAdapter(getContext(), 0, todos, mDark, this, scale);
		ListView li = (ListView) parent.findViewById(list);
		if (li != null) {
			li.setDivider(null);
			li.setSelector(divider);
			li.setAdapter(itemAdapter);
			if (side==ITEM_SIDE) itemAdapter.setCursor(currentItemIndex);
			else itemAdapter.setCursor(-1);
			li.setOnItemClickListener(this);
			if (currentItemId!=-1){
				int cursor=itemAdapter.getCursor(currentItemId);
				if (side==ITEM_SIDE){
					if (cursor!=-1) currentItemIndex=cursor;
					else currentItemIndex=0;
					itemAdapter.setCursor(currentItemIndex);
				}
			}
		}
	}

	/**
	 * The adapter is built with currentListIndex and shows its cursor only while the list side is
	 * active.
	 */
	private void setListList(int list, ArrayList<ToDoList> todos) {
		listAdapter = new ToDoListListAdapter(getContext(), 0, todos, mDark, this, currentListIndex);
		ListView li = (ListView) parent.findViewById(list);
		if (li != null) {
			li.setDivider(null);
			li.setDivider(divider);
			li.setAdapter(listAdapter);
			if (side==LIST_SIDE) listAdapter.setCursor(currentListIndex);
			else listAdapter.setCursor(-1);
			li.setOnItemClickListener(this);
		}
	}

	/**
	 * The add row starts a new to-do in the current list, a separator toggles the ticked section
	 * only on a real click, and a to-do row opens its editor.
	 */
	private void selectItem(int pos, boolean click) {
		ToDoItem it = itemAdapter.getItem(pos);
		selectItem(it, click);
	}

	private void selectItem(ToDoItem it, boolean click) {
		if (it != null) {
			if (it.isAdd()) {
				createToDo(getCurrentId());
			} else if (it.isSeparator()) {
				if (click)itemAdapter.toggleTicked();
			} else if (it.isToDo()) {
				editToDo(it.id);
			}
		}

	}

	public void onItemClick(AdapterView<?> paren, View view, int position, long id) {
		Object obj = view.getTag();
		int pid = paren.getId();
		Log("Item " + position + " clicked from " + pid + " object " + obj);
		if (pid == ITEM_SIDE) {
			if (obj instanceof ToDoItem) {
				ToDoItem it = (ToDoItem) obj;
				selectItem(it, true);
			}
		} else if (pid == LIST_SIDE) {
			currentItemId=-1;
			selectList(position, true);
			setSide(LIST_SIDE);
		}
	}

	int currentListIndex, currentItemIndex;
	ArrayList<PlanetToDo> currentItems;
	long currentItemId=-1;
	ToDoListAdapter itemAdapter;
	ToDoListListAdapter listAdapter;
	ArrayList<PlanetToDoList>toDoLists;
	
	/**
	 * Out-of-range positions are ignored. Otherwise the list is marked, its title shown, and its
	 * items requested.
	 */
	private void selectList(int position, boolean set) {
		if (position<toDoLists.size() && position>=0){
			currentListIndex = position;
			PlanetToDoList list = toDoLists.get(currentListIndex);
			listAdapter.setSelected(currentListIndex, set);
			setText(R.id.list_name_static, list.getTitle());
			requestToDoItems(list.getID());
		}
	}

	EventLoader mEventLoader;

	public void typeClick(ToDoItem type) {
		Log("Type " + type + " clicked");
		if (type.isAdd()) {
			createToDo(getCurrentId());
		} else if (type.isSeparator()) {
			itemAdapter.toggleTicked();
		}
	}
	
	/**
	 * Sends a create request stamped with the controller's current time and the target list id;
	 * the item text is left null.
	 */
	private void createToDo(long listId){
		long now=mController.getTime();
		Time t=new Time();
		t.set(now);
		mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this,
				16384L,
				-1L, t.toMillis(false), 0L, 0, 0, 0L, -1L, null,listId);
	}
	
	/**
	 * Sends an edit request for the to-do id, with the controller's current time as both times.
	 */
	private void editToDo(long id) {
		Time t = new Time();
		t.set(mController.getTime());
		mController.sendToDoEvent(this, 65536L, t, t, id, 0);
	}
	PlanetToDoHelper helper;
	long defid;
	
	/**
	 * Rows with a negative list id skip the write. For the rest the status is stored and mirrored
	 * into currentItems, the snapshot changed() compares later results against. The cursor then
	 * moves to the toggled row and the item side becomes active.
	 */
	public void checked(ToDoItem item) {
		if (item.lid>=0){
			try{
				int status=PlanetToDo.getStatus(item.checked);
				helper.updateStatus(item.id,status);
				updateCurrentList(item.id,status);
			} catch (Exception e){
				Log("Threw " + e + " trying to update status");
			}
		}
		currentItemIndex=itemAdapter.getCursor(item.id);
		setSide(ITEM_SIDE);
		
		Log("Got " + currentItemIndex + " for item " + item.id);
	}

	int scale;

	/**
	 * INVISIBLE rather than GONE, so the two title views keep their layout space as they swap.
	 */
	private View setVisibility(int id,boolean vis) {
		View tx=parent.findViewById(id);
		if (tx!=null) tx.setVisibility(vis?View.VISIBLE:View.INVISIBLE);
		return tx;
	}

	/**
	 * Swaps the editable name field for the static title. While editing, keyListener sends keys to
	 * the field, so list navigation does not act.
	 */
	private void toggleEdit(boolean vis) {
		EditText edit=(EditText) setVisibility(R.id.list_name,vis);
		setVisibility(R.id.list_name_static,!vis);
		if (vis) {
			edit.setOnEditorActionListener(this);
			edit.requestFocus();
			edit.setText("");
			keyListener=new CreateListKeyListener(edit);
		} else {
			keyListener=null;
		}
	}

	/**
	 * Done from the soft keyboard, or Enter reported as IME_NULL, finishes the name. The keycode
	 * is read only on key down, so an Enter key up gives 0 and is ignored.
	 */
	public boolean onEditorAction(TextView view, int id, KeyEvent event) {
		boolean processed = false;
		int keycode = 0;
		if (event!= null && event.getAction()==KeyEvent.ACTION_DOWN) {
			keycode=event.getKeyCode();
		}
		Log("Got action " + id + " on text edit " + keycode);
		if (id == EditorInfo.IME_ACTION_DONE || (id==EditorInfo.IME_NULL && keycode==KeyEvent.KEYCODE_ENTER)) {
			// Hide keyboard here
			InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			handleListCreate(view);
			processed=true;
		}
		return processed;
	}

	/**
	 * A new name becomes a list with the next free id, stored in newList so the refresh selects
	 * it; the item list stays cleared until that refresh fills it. A duplicate name shows a
	 * message and restores the previous item adapter instead.
	 */
	private void handleListCreate(TextView edit) {
		// Process the list create here
		boolean refresh=false;
		if (edit!=null){
			String text=edit.getText().toString();
			edit.setText("");
			long id=helper.getIDForToDoList(text);
			if (id==-1) {
				newList=helper.addToDoList(text,getToDoListId());
				Log("Create name " + text + " id=" + newList);
				eventsChanged(true);
			} else {
				String question=getResources().getString(R.string.todolist_exists,text);
				showInfo(question);
				refresh=true;
			}
		}
		clearListCreate(refresh);
	}

	/**
	 * One above the largest loaded id: ids 0, 3 and 5 give 6, and with no lists loaded the result
	 * is 0.
	 */
	private long getToDoListId() {
		long max=-1;
		if (toDoLists!=null){
			for (int i=0;i<toDoLists.size();i++){
				PlanetToDoList ll=toDoLists.get(i);
				long id=ll.getID();
				if (id>max) max=id;
			}
		}
		return 1+max;
		
	}
	
	private void showInfo(String title) {
		QuestionDialog qd=QuestionDialog.newInfoInstance("",title,null);
		qd.show(((AppCompatActivity)getContext()).getFragmentManager(), "dySum");
		
	}

	/**
	 * Acts only when the cursor is on a real to-do row; add and separator rows are skipped.
	 */
	private void doDelete() {
		if (currentItemIndex>=0 && currentItemIndex<itemAdapter.getCount()) {
			ToDoItem it=itemAdapter.getItem(currentItemIndex);
			if (it!=null) {
				Log("Got selected " + it);
				if (it.isToDo()) doDelete(it.id);
			}			
		}
	}

	/**
	 * Only sends the delete request; the displayed list is not changed here.
	 */
	private void doDelete(long id) {
		Log("Would delete item " + id);
		mController.sendEventRelatedEvent(this, 131072L, id, 0L, 0L, 0, 0, -1L);
	}

	public void typeClick(ToDoList type) {
	}

	/**
	 * The request methods use one list or to-do id as the only selection argument and pass false,
	 * so they run while a chain is marked in progress. That is how the chain's later steps get
	 * through.
	 */
	private void requestToDoItems(long id){
		Uri uri=PlanetToDoContract.ToDo.CONTENT_URI;
		String[]args=new String[]{Long.toString(id)};
		startQuery(TOKEN_TODO, null, uri, PlanetToDoHelper.TODO_ENTRY, "todolist_id=?", args, null, false);
	}
	
	private void requestToDoListInfo(long id) {
		Uri uri=PlanetToDoContract.ToDo.CONTENT_URI;
		String[]args=new String[]{Long.toString(id)};
		startQuery(TOKEN_TODOLIST_INFO, null, uri, PlanetToDoHelper.TODO_STATUS, "todolist_id=?", args, null, false);
		
	}
	
	private void requestAlarms(long id) {
		Uri uri=PlanetToDoContract.Alarm.CONTENT_URI;
		String[]args=new String[]{Long.toString(id)};
		startQuery(TOKEN_TODO_ALARMS, null, uri, PlanetToDoHelper.REMINDER_ENTRY, "todo_id=?", args, null, false);		
	}
	
	int listIndex;
	
	/**
	 * Counts one list per call. Once listIndex passes the end, it builds the summary rows: 1 entry
	 * with none ticked uses the singular text, and 3 entries with 1 ticked uses the
	 * entries-and-ticked text with 3 and 1.
	 */
	private void requestNextInfo() {
		if (listIndex<toDoLists.size()) requestToDoListInfo(toDoLists.get(listIndex).getID());
		else {
			ArrayList<ToDoList> list=new ArrayList<ToDoList>();
			Resources r=getResources();
			for (int i=0;i<toDoLists.size();i++){
				PlanetToDoList li=toDoLists.get(i);
				int entries=li.getEntries();
				String text;
				int ticked=li.getTicked();
				if (ticked==0) {
					if (entries==1) text=r.getString(R.string.todolist_entries1,entries);
					else text=r.getString(R.string.todolist_entries,entries);
				} else {
					if (entries==1) text=r.getString(R.string.todolist_entries_and_ticked1,entries,ticked);
					else text=r.getString(R.string.todolist_entries_and_ticked,entries,ticked);
				}
				list.add(new ToDoList(li.getTitle(),text,li.getID()));
			}
			// Pulls the index back when lists were removed; with no lists it becomes -1, and the
			// chain ends without loading items.
			if (currentListIndex>=toDoLists.size()) currentListIndex=toDoLists.size()-1;
			setListList(R.id.list2, list);
			if (currentListIndex<0) clearOperation(3);
			else selectList(currentListIndex,false);
		}
	}

	/**
	 * Returns -1 when the index is outside the loaded lists.
	 */
	private long getCurrentId() {
		if (currentListIndex>=0 && currentListIndex<toDoLists.size()) return toDoLists.get(currentListIndex).getID();
		return -1;
	}

	/**
	 * A second press while creating cancels creation, so the button works as a toggle.
	 */
	private void doCreateList() {
		if (mode==MODE_NORMAL){
			mode=MODE_CREATE_LIST;
			selectButton(R.id.create_list, true);
			clearList(R.id.list1);
			toggleEdit(true);
		} else if (mode==MODE_CREATE_LIST) {
			cancelListCreate();
		}
	}

	/**
	 * reset puts the existing item adapter back in the item ListView, which doCreateList had
	 * emptied.
	 */
	private void clearListCreate(boolean reset) {
		toggleEdit(false);
		selectButton(R.id.create_list, false);
		mode=MODE_NORMAL;
		if (reset) {
			ListView li = (ListView) parent.findViewById(ITEM_SIDE);
			if (li != null) {
				li.setAdapter(itemAdapter);
			}
		}
	}

	private void cancelListCreate() {
		clearListCreate(true);
	}

	private void selectButton(int id,boolean select){
		View tx=parent.findViewById(id);
		if (tx!=null) tx.setBackgroundResource(select?buttonBackHigh:buttonBack); 
	}

	private void clearList(int id) {
		ListView li = (ListView) parent.findViewById(id);
		if (li != null) {
			li.setAdapter(null);
		}
	}

	/**
	 * Moves the cursor one row within 0 to count minus 1 on the active side, stopping at the ends
	 * rather than wrapping. On the list side only the highlight moves; items load when Enter
	 * selects the list.
	 */
	private void doVertical(int dir) {
		Log("Doing vertical " + dir + " side " + (side == ITEM_SIDE) + " item=" + currentItemIndex);
		boolean refresh = false;
		if (side == ITEM_SIDE) {
			if (dir == -1) {
				if (currentItemIndex != 0) {
					currentItemIndex--;
					refresh = true;
				}
			} else if (dir == 1) {
				if (currentItemIndex < itemAdapter.getCount() - 1) {
					currentItemIndex++;
					refresh = true;
				}
			}
			if (refresh) {
				ListView li = (ListView) parent.findViewById(ITEM_SIDE);
				// setSelection scrolls the row into view, while setCursor moves the adapter's own
				// highlight.
				li.setSelection(currentItemIndex);
				itemAdapter.setCursor(currentItemIndex);
			}
		} else {
			if (dir == -1) {
				if (currentListIndex != 0) {
					currentListIndex--;
					refresh = true;
				}
			} else if (dir == 1) {
				if (currentListIndex < listAdapter.getCount()-1) {
					currentListIndex++;
					refresh = true;
				}
			}
			if (refresh) {
				listAdapter.setSelected(currentListIndex, true);
			}
		}
	}

	/**
	 * Handles navigation and shortcuts on key down and swallows the matching key up, so neither
	 * half of a handled key reaches the default handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent ke) {
		int action = ke.getAction();
		int keycode = ke.getKeyCode();
		int meta=ke.getModifiers();
		// An active keyListener takes every key, including key up, ahead of the navigation keys
		// below, which wait for the first item list.
		if (keyListener!=null){
			keyListener.dispatchKeyEvent(ke);
			return true;
		} else if (action==KeyEvent.ACTION_DOWN && itemAdapter!=null) {
			Log("Key " + keycode + " pressed");
			if (keycode==KeyEvent.KEYCODE_DEL){
				if (side==ITEM_SIDE) {
					doDelete();
					return true;
				}
			} else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
				doVertical(1);
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
				doVertical(-1);
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
				setSide(LIST_SIDE);
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				setSide(ITEM_SIDE);
				return true;
			} else if (keycode==KeyEvent.KEYCODE_TAB){
				setSide(side==ITEM_SIDE?LIST_SIDE:ITEM_SIDE);
				return true;
			} else if (keycode==KeyEvent.KEYCODE_ENTER){
				if (side==ITEM_SIDE) selectItem(currentItemIndex, true);
				else selectList(currentListIndex, true);
				return true;
			} else if (keycode==KeyEvent.KEYCODE_SPACE){
				if (side==ITEM_SIDE) itemAdapter.toggleCheck(currentItemIndex);
				return true;
			} else if ((meta&KeyEvent.META_CTRL_ON)!=0){
				if (keycode==KeyEvent.KEYCODE_L) {
					doCreateList();
					return true;
				} else if (keycode==KeyEvent.KEYCODE_D) {
					doListDelete();
					return true;
				} else if (keycode==KeyEvent.KEYCODE_T){
					createToDo(getCurrentId());
					return true;
				} else {
					int id=WeekView.convertKeyToMenu(ke);
					if (id!=-1) {
						handleMenu(id);
						return true;
					}
				}
			} else {
				int id=WeekView.convertKeyToMenu(ke);
				if (id!=-1) {
					handleMenu(id);
					return true;
				}
				// Any other typing key starts a new to-do with that character as its first letter.
				char pt=WeekView.isTypingKey(ke);
				if (pt!=0) {
					handleTextKey(pt);
					return true;
				}
			}
		} else if (action==KeyEvent.ACTION_UP){
			if (keycode==KeyEvent.KEYCODE_DEL){
				if (side==ITEM_SIDE) return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return true;
			} else if (keycode==KeyEvent.KEYCODE_TAB){
				return true;
			} else if (keycode==KeyEvent.KEYCODE_ENTER){
				return true;
			} else if (keycode==KeyEvent.KEYCODE_SPACE){
				return true;
			} else if ((meta&KeyEvent.META_CTRL_ON)!=0){
				if (keycode==KeyEvent.KEYCODE_L||keycode==KeyEvent.KEYCODE_D||keycode==KeyEvent.KEYCODE_T) {
					return true;
				}
			} else {
				char pt=WeekView.isTypingKey(ke);
				if (pt!=0) {
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(ke);
	}

	private String getResourceName(int id) {
		Resources res = getResources();
		return res.getResourceName(id);
	}

	/**
	 * Hides the cursor on the side being left and shows it on the other, first clamping its index
	 * to the adapter's count; with an empty adapter the index becomes -1. Both adapters must
	 * already exist.
	 */
	private void setSide(int newSide) {
		if (side != newSide) {
			if (side == ITEM_SIDE) {
				itemAdapter.setCursor(-1);
				if (currentListIndex>=listAdapter.getCount()) currentListIndex=listAdapter.getCount()-1;
				listAdapter.setCursor(currentListIndex);
			} else {
				listAdapter.setCursor(- 1);
				if (currentItemIndex>=itemAdapter.getCount()) currentItemIndex=itemAdapter.getCount()-1;
				itemAdapter.setCursor(currentItemIndex);
			}
			side = newSide;
		}
	}

	/**
	 * The result differs when no snapshot exists, the sizes differ, or any new to-do has no isSame
	 * match in the snapshot. Order is not compared: old A, B and new B, A count as unchanged.
	 */
	private boolean changed(ArrayList<PlanetToDo> todos) {
		if (currentItems==null) return true;
		Log("Comparing " + todos.size() + " with " + currentItems.size());
		if (todos.size()!=currentItems.size()) return true;
		for (int i=0;i<todos.size();i++){
			PlanetToDo it=todos.get(i);
			boolean got=got(it);
			if (!got){
				Log("Not got " + it.getTitle());
				return true;
			}
			
		}
		return false;
	}

	private boolean got(PlanetToDo new1) {
		for (int i=0;i<currentItems.size();i++){
			PlanetToDo old=currentItems.get(i);
			if (old.isSame(new1)) return true;
		}
		return false;
	}

	/**
	 * Updates only the first snapshot entry with that to-do id.
	 */
	private void updateCurrentList(long id,int status) {
		Log("Updating " + id + " status to " + status);
		for (int i=0;i<currentItems.size();i++){
			PlanetToDo old=currentItems.get(i);
			if (old.getTodoId()==id){
				old.setStatus(status);
				Log("Status set");
				return;
			}
		}
		Log("Status not set ");
	}

	private void handleTextKey(char pt) {
		if (keyBuffer.length()==0){
			keyBuffer.append(pt);
			long list=getCurrentId();
			addToDo(list,keyBuffer);
		} else {
			Log("Appending " + pt);
			keyBuffer.append(pt);
		}
	}

	/**
	 * Passes the key buffer as the text of the new to-do, along with the target list id and the
	 * current time.
	 */
	private void addToDo(long list, StringBuffer buffer){
		Log("Creating todo for  " + list + " text " + buffer);
		Time t=new Time();
		long now=mController.getTime();
		t.set(now);
		mController.sendEventRelatedEventWithExtraWithTitleWithCalendarId(this,
				16384L,
				-1L, t.toMillis(true), 0L, 0, 0, 0L, -1L, buffer, list);
	}

	/**
	 * Calls that pass true are refused while currentQuery is non-zero. Any accepted call records
	 * its token in currentQuery and queues the query on mHandler.
	 */
	public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy, boolean requestToDoList) {
		if (requestToDoList && currentQuery!=0){
			Log("Cannot do " + token + " still doing " + currentQuery + " " + requestToDoList);	
		} else {
			Log("Starting query " + token + " old was " + currentQuery);
			currentQuery=token;
			mHandler.startQuery(token, cookie, uri, projection,
					selection, selectionArgs, orderBy);
						
		}
	}

	/**
	 * where only tags the log entry; every caller ends the chain the same way.
	 */
	private void clearOperation(int where) {
		Log("Clearing query " + where);
		currentQuery=0;
	}

	/**
	 * With fromGrant the default list is created again first. A result of -3 asks the user to
	 * install the provider app, -2 checks the permission instead, and any other value shows
	 * nothing.
	 */
	private void askPermissionQuestion(boolean fromGrant){
		if (fromGrant){
			String defname=getResources().getString(R.string.todo_defname);
			defid=helper.createDefaultToDoList(defname);
		}
		
		int question=-1,title=-1;
		int type=-1;
		if (defid==-3){
			question=R.string.todo_provider_required;
			title=R.string.todo_provider_required_title;
			type=QUESTION_INSTALL_SYNC;
		} else if (defid==-2){
			checkToDoPermission();
			return;
		}
		// Cancel is the first button and install the second, so button2 means install in button().
		if (question!=-1) showQuestion(type, title, question, android.R.string.cancel, R.string.intall);
	}

	/**
	 * Runs only inside an AllInOneActivity; a later answer arrives through permissionResult.
	 */
	private void checkToDoPermission() {
		Context context=getContext();
		if (context instanceof AllInOneActivity){
			gotPermission=((AllInOneActivity)context).checkPermission(TODO_PERMISSION,this);
			Log("Check permission returned " + gotPermission);
		}
	}

	/**
	 * On a grant, creates the default list again to get a usable defid, then starts a full
	 * refresh.
	 */
	public void permissionResult(int result, String perm) {
		Log("Got result " + result + " for check permission " + perm + " in todo");
		if (result==PackageManager.PERMISSION_GRANTED){
			String defname=getResources().getString(R.string.todo_defname);
			defid=helper.createDefaultToDoList(defname);
			int count=helper.getToDoCount();
			Log("ID for def " + defid + " count is " + count);
			eventsChanged(true);
		}
	}
	/**
	 * Keeps the delete button highlighted while the confirmation dialog is open.
	 */
	private void doListDelete() {
		if (toDoLists!=null && currentListIndex>=0 && currentListIndex<toDoLists.size()){
			selectButton(R.id.delete_list, true);
			Resources r=getResources();
			deleteList = toDoLists.get(currentListIndex);
			String title = deleteList.getTitle();
			String message=r.getString(R.string.delete_todo_list_question, title);
			title = r.getString(R.string.delete_this_todo_title);
			showQuestion(QUESTION_DELETE_LIST, title, message);
		}
	}
	/**
	 * Always returns true. button2 confirms a deletion or an install; any other button changes
	 * nothing beyond clearing the delete state.
	 */
	public boolean button(int id) {
		if (question==QUESTION_DELETE_LIST) handleDeleteListProper(id);
		else if (question==QUESTION_INSTALL_APP || question==QUESTION_INSTALL_SYNC) {
			Log("Got button " + id + "," + R.id.button1 + "," + R.id.button2);
			if (id==R.id.button2){
				if (question==QUESTION_INSTALL_APP) installApp(APP_PACKAGE);
				else if (question==QUESTION_INSTALL_SYNC) installApp(SYNC_PACKAGE);
			}
		}
		return true;
	}
	/**
	 * Closing the dialog without an answer drops the pending list deletion.
	 */
	public void dismissed() {
		if (question==QUESTION_DELETE_LIST){
			selectButton(R.id.delete_list, false);
			deleteList=null;
		}
	}
	/**
	 * Deletes the list only on button2; the highlight and deleteList are cleared either way.
	 */
	private void handleDeleteListProper(int id){
		selectButton(R.id.delete_list, false);
		if (id == R.id.button2) {
			Log("Would delete list");
			helper.deleteList(deleteList.getID());
		}
		deleteList = null;
		
	}
	/**
	 * Skips to-dos without alarms in a loop, so at most one alarm query is in flight. Once the
	 * walk passes the end, it ends the chain and redraws the adapter with the alarm types
	 * gathered.
	 */
	private void requestNextAlarm() {
		boolean done=false;
		while (!done){
			if (todoIndex>=currentItems.size()){
				clearOperation(1);
				itemAdapter.notifyDataSetChanged();
				done=true;
			} else {
				PlanetToDo todo=currentItems.get(todoIndex);
				if (todo.hasAlarms()){
					Log("Requesting Alarms for " + todo.getTitle() + " id:" + todo.getTodoId());
					requestAlarms(todo.getTodoId());
					done=true;
				} else {
					todoIndex++;
				}
			}
			
		}
	}

	/**
	 * Opens the Play Store details page for the package through an ACTION_VIEW intent.
	 */
	private void installApp(String pack) {
		Log("Trying to install " + pack);
		String url=PLAY_STORE+pack;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		getContext().startActivity(i);
	}

}
