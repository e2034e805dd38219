/*
 * Hosts the chat screen. A mode number picks either a single-conversation fragment or a
 * multi-conversation fragment, a quick switch strip is kept in step with messaging updates, and a
 * drawer and fullscreen video controller are wired in. The conversation ID and mode come from
 * saved state or from the launching intent, and onSaveInstanceState writes them back together with
 * the per-conversation list states and the drawer's descriptor and open flag. Listeners follow the
 * lifecycle in pairs: the delivery callback is added in onStart and removed in onStop, and the
 * conversation listener is added in onResume and removed in onPause. The paused flag blocks
 * fragment swaps and quick switch list updates while the screen is in the background.
 */
package com.obnezo.app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obnezo.app.App;
import com.obnezo.app.quickswitch.QSItem;
import com.obnezo.poppers.sdk.ui.PoppersDrawerLayout;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.Conversation;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AppDisplayController;
import unnamed.Analytics;
import unnamed.BackPressListener;
import unnamed.BasePermissionActivity;
import unnamed.ChatFragment;
import unnamed.ChatHost;
import unnamed.ConversationListener;
import unnamed.ConversationLoadTask;
import unnamed.DrawerState;
import unnamed.FullscreenChromeClient;
import unnamed.LocationTracker;
import unnamed.MessageRequestSender;
import unnamed.MessagingManager;
import unnamed.MultiChatFragment;
import unnamed.PoppersDrawerController;
import unnamed.PoppersManager;
import unnamed.PoppersWindowDialog;
import unnamed.QuickSwitchCallbacks;
import unnamed.QuickSwitchView;
import unnamed.RequestManager;
import unnamed.SingleChatFragment;
import unnamed.SoftKeyboardPopup;
import unnamed.WebChromeClientHolder;

public class ChatActivity extends BasePermissionActivity implements ChatHost, QuickSwitchCallbacks {
   /**
    * Null before the layout is set and after onDestroy; registerQSView and unregisterQSView check
    * for this.
    */
   QuickSwitchView quickSwitch;
   /**
    * Resumed in onStart, paused in onStop and stopped in onDestroy; getSession hands it out.
    */
   private LocationTracker lifecycle;
   /**
    * Its callback is registered with the message delivery handler in onStart and removed in
    * onStop.
    */
   private MessageRequestSender chatState;
   private AppDisplayController drawerController;
   /**
    * Mode 0 shows the single chat fragment, and modes 1 and 2 show the multi chat fragment under
    * the left and right tags. createIntent only produces 0 or 1, reloadAll swaps 1 and 2, and
    * setSearchQuery toggles between 0 and the multi modes.
    */
   private int chatMode;
   String conversationId;
   /**
    * Saved list states keyed by conversation ID. They are cleared in onPause, reloadAll,
    * setSearchQuery and the quick switch handlers.
    */
   private HashMap<String, ChatListState> chatListStates;
   /**
    * Set through setSortOrder; onBackPressed offers it the back press once the drawer controller
    * has declined it.
    */
   private BackPressListener keyboardListener;
   SoftKeyboardPopup keyboardHelper;
   private ChatFragment currentFragment;
   /**
    * True between onPause and onResume. While it is set, fragment swaps and quick switch list
    * updates are skipped.
    */
   private boolean paused;
   private ConversationListener conversationListener;
   private ConversationLoadTask loadTask;
   private Toolbar toolbar;

   /**
    * Applies loaded conversations to the quick switch, unless the activity is paused. A null
    * result closes the screen through refreshView; otherwise element 0 of the list is taken as the
    * conversation list.
    */
   public static void setQuickSwitchItems(ChatActivity activity, List conversations) {
      if (!activity.paused) {
         if (conversations == null) {
            activity.refreshView();
            return;
         }

         List<QSItem> items = QSItem.fromConversations((List)conversations.get(0));
         activity.quickSwitch.setItems(items);
      }
   }

   /**
    * Drops the reference to the load task and always returns null.
    */
   public static ConversationLoadTask clearLoadTask(ChatActivity activity) {
      activity.loadTask = null;
      return null;
   }

   /**
    * Builds the launch intent with the two extras that onCreate reads: a multiChat launch gets
    * mode 1, and any other launch gets mode 0.
    */
   public static Intent createIntent(Context context, String conversationId, boolean multiChat) {
      Intent intent = new Intent(context, ChatActivity.class);
      intent.putExtra("convid", conversationId);
      intent.putExtra("mode", multiChat ? 1 : 0);
      return intent;
   }

   @Override
   protected void attachBaseContext(Context newBase) {
      // Calligraphy wraps the base context so that views inflated by this activity get its font
      // handling.
      super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.lifecycle = new LocationTracker(this);
      // Stays null unless saved state is restored below.
      List chatListStateList = null;
      // The RequestManager, which the chat lists register with, is set up only on API 16 and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         RequestManager.getInstance().init(this);
      }

      // Keeps the quick switch in step with messaging. Unknown conversations are appended, known
      // ones are redrawn only when updateFrom reports a change, and deleted ones are removed. A
      // retryable error response may restart the app.
      this.conversationListener = new ConversationListener() {
         @Override
         public final void onConversationUpdated(Conversation conversation) {
            QSItem item = ChatActivity.this.quickSwitch.findItem(conversation.conversationId);
            if (item == null) {
               item = QSItem.fromConversation(conversation);
               ChatActivity.this.quickSwitch.addItem(item);
            } else if (item.updateFrom(conversation)) {
               ChatActivity.this.quickSwitch.updateItem(item);
            }

         }

         @Override
         public final void onConversationDeleted(String conversationId) {
            ChatActivity.this.quickSwitch.removeItem(conversationId);
         }

         @Override
         public final void onResponse(AppResponse response) {
            if (response.isRetryableError()) {
               App.restartIfNeeded();
            }

         }
      };
      // Saved state wins over the intent, but only when it carries the conversation ID key. The
      // list states are restored only on this path.
      if (savedInstanceState != null && savedInstanceState.containsKey("convid")) {
         this.conversationId = savedInstanceState.getString("convid");
         this.chatMode = savedInstanceState.getInt("mode");
         chatListStateList = savedInstanceState.getParcelableArrayList("chatliststates");
      } else {
         Intent intent = this.getIntent();
         this.conversationId = intent.getStringExtra("convid");
         this.chatMode = intent.getIntExtra("mode", 0);
      }

      this.chatListStates = new HashMap();
      if (chatListStateList != null && chatListStateList.size() > 0) {
         Iterator iterator = chatListStateList.iterator();

         // Each restored state is keyed by its conversation ID, so a later entry with the same ID
         // replaces an earlier one.
         while(iterator.hasNext()) {
            ChatListState chatListState = (ChatListState)iterator.next();
            this.chatListStates.put(chatListState.conversationId, chatListState);
         }
      }

      // Single mode needs a conversation. Without one, the screen navigates up and finishes
      // without setting a layout, so none of the views or controllers below are created.
      if (this.chatMode == 0 && TextUtils.isEmpty(this.conversationId)) {
         this.refreshView();
      } else {
         this.setContentView(R.layout.chat_activity);
         this.toolbar = (Toolbar)findViewById(R.id.toolbar);
         // Zero insets let the toolbar's own views start at the edge instead of after the default
         // inset.
         this.toolbar.setContentInsetsAbsolute(0, 0);
         this.setSupportActionBar(this.toolbar);
         this.getSupportActionBar().setDisplayShowTitleEnabled(false);
         this.quickSwitch = new QuickSwitchView(this, (RecyclerView)findViewById(R.id.quick_switch_view), this, true);
         // Registers the toolbar for quick switch dragging, the same call that registerQSView
         // makes for other views.
         this.quickSwitch.enableDrag(this.toolbar);
         this.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               NavUtils.navigateUpFromSameTask(ChatActivity.this);
            }
         });
         ImageButton chatTypeButton = (ImageButton)this.findViewById(R.id.chattype_button);
         // Toggles between single and multi mode through setSearchQuery, keeping the current
         // conversation.
         chatTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               ChatActivity.this.setSearchQuery(ChatActivity.this.conversationId);
            }
         });
         // Only the multi modes enter with the slide animation.
         if (this.chatMode == 1 || this.chatMode == 2) {
            this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
         }

         this.showFragmentForMode();
         this.keyboardHelper = new SoftKeyboardPopup(this, this.findViewById(R.id.fragment_layout));
         PoppersDrawerLayout drawerLayout = (PoppersDrawerLayout)findViewById(R.id.poppers_drawer_layout);
         WebChromeClientHolder chromeHolder = new WebChromeClientHolder(this, this.findViewById(R.id.fragment_layout), (ViewGroup)this.findViewById(R.id.video_layout));
         this.chatState = new MessageRequestSender();
         // The sender gets this activity as its context before it is handed to the drawer
         // controller.
         this.chatState.context = this;
         // Receives the same saved state that onSaveInstanceState fills with the drawer descriptor
         // and the open flag.
         AppDisplayController drawerController = new AppDisplayController(this.getSupportFragmentManager(), drawerLayout, chromeHolder, this.chatState, savedInstanceState);
         this.drawerController = drawerController;
         this.showFragmentForMode();
         this.keyboardHelper = new SoftKeyboardPopup(this, this.findViewById(R.id.fragment_layout));
      }

   }

   @Override
   protected final String[] getRequiredPermissions() {
      // Runtime permissions requested through the base activity: external storage writes, audio
      // recording and fine location.
      return new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION"};
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Nulling the keyboard helper also turns the delayed show posted in onResume into a no-op if
      // it fires after destruction.
      if (this.keyboardHelper != null) {
         this.keyboardHelper.dismiss();
         this.keyboardHelper = null;
      }

      if (this.lifecycle != null) {
         this.lifecycle.stop();
      }

      // Later registerQSView and unregisterQSView calls become no-ops.
      this.quickSwitch = null;
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.lifecycle.resume();
      MessagingManager.getMessageDeliveryHandler().addListener(this.chatState.callback);
   }

   @Override
   protected void onStop() {
      super.onStop();
      this.lifecycle.pause();
      AppDisplayController controller = this.drawerController;
      // Removes every Poppers listener, then clears and locks the drawer and detaches it as a
      // drawer listener. drawerController is used without a check, so it must have been built in
      // onCreate.
      PoppersManager.getInstance().removeAllListeners();
      if (controller.drawer != null) {
         PoppersDrawerController drawer = controller.drawer;
         if (drawer.drawerFragment != null) {
            drawer.drawerFragment.clearDescriptor();
            drawer.lockDrawer();
         }

         drawer.drawerLayout.removeDrawerListener(drawer);
      }

      MessagingManager.getMessageDeliveryHandler().removeListener(this.chatState.callback);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written under the same keys that onCreate checks, so a restored activity reopens the same
      // conversation and mode.
      outState.putString("convid", this.conversationId);
      outState.putInt("mode", this.chatMode);
      ArrayList<ChatListState> chatListStateList = new ArrayList();
      // HashMap order carries no meaning here, because onCreate re-keys each state by its ID.
      Iterator iterator = this.chatListStates.values().iterator();

      while(iterator.hasNext()) {
         ChatListState chatListState = (ChatListState)iterator.next();
         chatListStateList.add(chatListState);
      }

      outState.putParcelableArrayList("chatliststates", chatListStateList);
      AppDisplayController controller = this.drawerController;
      // Drawer state is saved only when both a drawer and an app descriptor exist.
      if (outState != null && controller.drawer != null && controller.appDescriptor != null) {
         outState.putParcelable("key_drawer_app_descriptor", controller.appDescriptor);
         boolean drawerOpened;
         // An opening drawer counts as opened, so a drawer caught mid-animation is saved as open;
         // every other state saves false.
         switch(controller.drawer.state) {
         case OPENED:
         case OPENING:
            drawerOpened = true;
            break;
         default:
            drawerOpened = false;
         }

         outState.putBoolean("key_drawer_opened", drawerOpened);
      }

   }

   @Override
   protected void onNewIntent(Intent intent) {
      String newConversationId = intent.getStringExtra("convid");
      // Only a non-null ID that differs from the current one swaps the fragment, and the mode is
      // kept. For example, a repeat intent for the conversation already shown changes nothing.
      if (newConversationId != null && !newConversationId.equals(this.conversationId)) {
         this.conversationId = newConversationId;
         this.showFragmentForMode();
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      // Cleared first so that the fragment and quick switch updates triggered below are allowed.
      this.paused = false;
      // When restartIfNeeded returns true, none of the resume work runs, although paused is
      // already false.
      if (!App.restartIfNeeded()) {
         Analytics.logEvent("Chat View");
         MessagingManager.getMessageDeliveryHandler().addListener(this.conversationListener);
         MessagingManager.getInstance().sendForegroundRegistration(true);
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
               if (ChatActivity.this.keyboardHelper != null) {
                  ChatActivity.this.keyboardHelper.show();
               }

            }
         }, 200L);
         // The thread pool executor runs the load in parallel instead of queueing it on the
         // default serial AsyncTask executor. onPause cancels it.
         this.loadTask = new ConversationLoadTask(this, (byte)0);
         this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      this.paused = true;
      MessagingManager.getMessageDeliveryHandler().removeListener(this.conversationListener);
      MessagingManager.getInstance().sendForegroundRegistration(false);
      // An unfinished load is cancelled with thread interruption allowed.
      if (this.loadTask != null) {
         this.loadTask.cancel(true);
      }

      // The fragment is handed the map after it has been emptied.
      this.chatListStates.clear();
      if (this.currentFragment != null) {
         this.currentFragment.onStatesChanged(this.chatListStates);
      }

   }

   @Override
   public final void reloadAll() {
      // Swaps the multi side between 1 and 2, which also changes the fragment tag. In single mode
      // only the states are cleared.
      this.chatListStates.clear();
      switch(this.chatMode) {
      case 1:
         this.chatMode = 2;
         this.showMultiFragment();
         break;
      case 2:
         this.chatMode = 1;
         this.showMultiFragment();
         break;
      default:
      }

   }

   @Override
   public final LocationTracker getSession() {
      return this.lifecycle;
   }

   @Override
   public final void setSearchQuery(String query) {
      this.chatListStates.clear();
      boolean singlefragment;
      // A null query keeps the current conversation; a non-null query replaces it before the mode
      // changes.
      if (query != null) {
         this.conversationId = query;
      }

      // Mode 0 moves to multi mode 1, and any other mode moves to single mode 0.
      switch(this.chatMode) {
      case 0:
         this.chatMode = 1;
         this.showMultiFragment();
         singlefragment = true;
         break;
      default:
         this.chatMode = 0;
         this.showSingleFragment();
         singlefragment = false;
         break;
      }

      ImageButton chatTypeButton = (ImageButton)this.findViewById(R.id.chattype_button);
      // The button shows the icon of the mode the next press switches to: after moving to multi it
      // shows the single chat icon, and the reverse.
      chatTypeButton.setImageResource(singlefragment ? R.drawable.singlechat_icon : R.drawable.multichat_icon);
   }

   @Override
   public final ChatListState getChatState(String conversationId) {
      // Null when no state is stored for the ID, which includes any time after one of the clears.
      return this.chatListStates.get(conversationId);
   }

   private void showFragmentForMode() {
      // Unknown modes fall back to the single fragment.
      switch(this.chatMode) {
      case 0:
         this.showSingleFragment();
         break;
      case 1:
         this.showMultiFragment();
         break;
      case 2:
         this.showMultiFragment();
         break;
      default:
         this.showSingleFragment();
      }

   }

   private void showMultiFragment() {
      // Skipped while paused, which leaves both currentFragment and the shown fragment unchanged.
      if (!this.paused) {
         // Mode 1 uses the left tag; mode 2, and any other value that reaches here, uses the right
         // tag.
         String multiChatFragment = this.chatMode == 1 ? "tag_multi_left_fragment" : "tag_multi_right_fragment";
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         // A fragment already registered under the tag is reused as it is; only a newly created
         // one gets the drawer controller as its presenter.
         ChatFragment fragment = (ChatFragment)fragmentManager.findFragmentByTag(multiChatFragment);
         if (fragment == null) {
            fragment = MultiChatFragment.newInstance(this.chatMode);
            fragment.setPresenter(this.drawerController);
         }

         // currentFragment points at the new fragment at once, although commit applies the replace
         // asynchronously.
         this.currentFragment = fragment;
         transaction.replace(R.id.fragment_container, fragment, multiChatFragment);
         transaction.commit();
      }

   }

   private void showSingleFragment() {
      if (!this.paused) {
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         FragmentTransaction transaction = fragmentManager.beginTransaction();
         // Uses the same pattern as showMultiFragment: reuse by tag, and set the presenter only on
         // a new instance.
         ChatFragment fragment = (ChatFragment)fragmentManager.findFragmentByTag("tag_single_fragment");
         if (fragment == null) {
            fragment = SingleChatFragment.newInstance();
            fragment.setPresenter(this.drawerController);
         }

         this.currentFragment = fragment;
         transaction.replace(R.id.fragment_container, fragment, "tag_single_fragment");
         transaction.commit();
      }

   }

   @Override
   public void registerQSView(View view) {
      // No-op when the quick switch does not exist.
      if (this.quickSwitch != null) {
         this.quickSwitch.enableDrag(view);
      }

   }

   @Override
   public void unregisterQSView(View view) {
      if (this.quickSwitch != null) {
         // Drag is removed through a static call; the quick switch instance is checked only for
         // existence.
         QuickSwitchView.disableDrag(view);
      }

   }

   @Override
   public void onBackPressed() {
      // Starts as handled. Only the path where neither the popup nor the drawer takes the press
      // clears it.
      boolean backHandled = true;
      AppDisplayController controller = this.drawerController;
      // A fullscreen video, a popup window or an open drawer consumes the back press first.
      checkHandlers: {
         if (controller.chromeClientHolder != null) {
            FullscreenChromeClient chromeClient = controller.chromeClientHolder.chromeClient;
            boolean customViewHidden;
            if (chromeClient.inFullscreen) {
               chromeClient.onHideCustomView();
               customViewHidden = true;
            } else {
               customViewHidden = false;
            }

            if (customViewHidden) {
               // Leaving the labeled block keeps backHandled true, so no later handler runs.
               break checkHandlers;
            }
         }

         // A shown popup window dialog is hidden and consumes the press. Otherwise an opened or
         // opening drawer is closed.
         if (!PoppersWindowDialog.hide(controller.fragmentManager)) {
            if (controller.drawer == null || controller.drawer.state != DrawerState.OPENED && controller.drawer.state != DrawerState.OPENING) {
               backHandled = false;
            } else {
               controller.drawer.closeDrawer();
            }
         }
      }

      // An unhandled press goes to the listener from setSortOrder, and navigates up only if that
      // listener is absent or returns false.
      if (!backHandled && (this.keyboardListener == null || !this.keyboardListener.onBackPressed())) {
         NavUtils.navigateUpFromSameTask(this);
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      switch(item.getItemId()) {
      // The toolbar home item navigates up to the parent activity, as the back button does.
      case android.R.id.home:
         NavUtils.navigateUpFromSameTask(this);
         result = true;
         break;
      default:
         result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   @Override
   public final void refreshView() {
      // Leaves for the parent activity and finishes this one; it is used when there is nothing to
      // show.
      NavUtils.navigateUpFromSameTask(this);
      this.finish();
   }

   @Override
   public final String getCurrentId() {
      return this.conversationId;
   }

   @Override
   public final void setSortOrder(BackPressListener listener) {
      // onBackPressed consults this listener.
      this.keyboardListener = listener;
   }

   @Override
   public final SoftKeyboardPopup getTypeFilter() {
      // Null when onCreate took the no-conversation path, and after onDestroy.
      return this.keyboardHelper;
   }

   @Override
   public final int getUnreadCount() {
      int keyboardHeight;
      // Returns the measured keyboard height for the current orientation, reading orientation 1 as
      // portrait. The result can be 0 when nothing has been measured yet.
      switch(this.keyboardHelper.getOrientation()) {
      case 1:
         keyboardHeight = this.keyboardHelper.portraitKeyboardHeight;
         break;
      default:
         keyboardHeight = this.keyboardHelper.landscapeKeyboardHeight;
      }

      return keyboardHeight;
   }

   @Override
   public final int getTotalCount() {
      int keyboardHeight;
      // Falls back in three steps for each orientation: the measured height, then the height saved
      // under kb_portrait or kb_landscape, then the dimension resource. For example, a portrait
      // height that was neither measured nor saved gives keyboard_height_portrait cast to int.
      switch(this.keyboardHelper.getOrientation()) {
      case 1:
         keyboardHeight = this.keyboardHelper.portraitKeyboardHeight;
         if (keyboardHeight == 0) {
            keyboardHeight = this.keyboardHelper.getSavedHeight("kb_portrait");
         }

         if (keyboardHeight == 0) {
            keyboardHeight = (int)this.getResources().getDimension(R.dimen.keyboard_height_portrait);
         }
         break;
      default:
         keyboardHeight = this.keyboardHelper.landscapeKeyboardHeight;
         if (keyboardHeight == 0) {
            keyboardHeight = this.keyboardHelper.getSavedHeight("kb_landscape");
         }

         if (keyboardHeight == 0) {
            keyboardHeight = (int)this.getResources().getDimension(R.dimen.keyboard_height_landscape);
         }
      }

      return keyboardHeight;
   }

   @Override
   public final void dragExited(View view) {
   }

   @Override
   public final void dragEntered(View view) {
   }

   @Override
   public final void onItemDropped(View view, QSItem item) {
      // Drops are ignored while paused or before any fragment has been shown.
      if (!this.paused && this.currentFragment != null) {
         this.chatListStates.clear();
         // Passes the drop target view along with the conversation ID; unlike a selection,
         // conversationId itself is left unchanged.
         this.currentFragment.findPosition(view, item.conversationId);
         logQuickSwitchEvent(this.currentFragment, false);
      }

   }

   @Override
   public final void onItemSelected(QSItem item, boolean longPress) {
      // A long press, or a tap on the conversation already shown, changes nothing.
      if (!longPress && !item.conversationId.equals(this.conversationId)) {
         this.conversationId = item.conversationId;
         if (this.currentFragment != null) {
            this.chatListStates.clear();
            // Unlike onItemDropped, no target view is passed.
            this.currentFragment.findPosition(null, item.conversationId);
            logQuickSwitchEvent(this.currentFragment, true);
         }
      }

   }

   private static void logQuickSwitchEvent(ChatFragment fragment, boolean isClick) {
      // The logged origin combines the fragment type with tap or drop; any other fragment type
      // logs nothing.
      if (fragment instanceof SingleChatFragment) {
         Analytics.logEventWithAttribute("Quickswitch Quickswitch_Chat Action", "event_origin", isClick ? "single_chat_clicked" : "single_chat_dropped");
      } else if (fragment instanceof MultiChatFragment) {
         Analytics.logEventWithAttribute("Quickswitch Quickswitch_Chat Action", "event_origin", isClick ? "multi_chat_clicked" : "multi_chat_dropped");
      }

   }
}
