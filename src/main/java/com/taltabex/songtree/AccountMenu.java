/*
 * Dialog fragment offering account actions for the song service. Which buttons it shows depends on
 * whether a user token exists and whether registration is complete. Each click becomes an
 * AccountMenuOption passed to a single listener, and then the dialog closes. CreateAndShow is the
 * entry point: it removes any earlier menu under the same fragment tag, attaches the listener and
 * shows the new menu.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltabex.studio.R;

public class AccountMenu extends DialogFragment implements View.OnClickListener
{
   public final static String TAG = " Account menu dialog";
   
   public interface AccountMenuListener
   {
      /**
       * Called with the menu that raised the choice, before that menu dismisses itself.
       */
      public void OnAccountOptionSelected(AccountMenu menu,AccountMenuOption option);
   }
   
   /**
    * onClick here never yields Dismiss or Search, and Invalid marks a click on an unmapped view,
    * which is not passed on.
    */
   public enum AccountMenuOption
   {
      Invalid,
      CompleteRegistration,
      Logout,
      SelectAvatar,
      Login,
      Report,
      Dismiss,
      Menu,
      Search,
      Picker
   }
   
   static AccountMenu CreateAndShow(Activity activity,AccountMenuListener listener)
   {
      // The removal and the show share one transaction because show commits it. The listener is
      // assigned before show, so it is present before any button can be clicked.
      FragmentTransaction fragmentTransaction=activity.getFragmentManager().beginTransaction();
      
      Fragment prev=activity.getFragmentManager().findFragmentByTag("only_one_songtree_account_menu_at_a_time");
      
      if(prev != null)
         fragmentTransaction.remove(prev);
      
      AccountMenu account_menu=new AccountMenu();
      account_menu.listener=listener;
      account_menu.show(fragmentTransaction,"only_one_songtree_account_menu_at_a_time");
      
      return account_menu;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) 
   {
      getDialog().setTitle("Menu");
      
      View v=inflater.inflate(R.layout.songtree_account_dialog,container,false);
      
      return v;
   }
   
   /**
    * Set only by CreateAndShow; when it is null, clicks just dismiss the dialog.
    */
   AccountMenuListener listener;
   
   @Override
   public void onViewCreated(View view,Bundle savedInstanceState)
   {
      super.onViewCreated(view,savedInstanceState);
      
      // With a token, logout and avatar are shown, and complete-registration appears only while
      // registration is unfinished. Without one, only login is shown. Listeners go only on the
      // shown account buttons, while report, menu and picker are wired in both cases.
      if(SongtreeApi.HaveUserToken()==true)
      {
         FindView(R.id.logout_btn).setVisibility(View.VISIBLE);
         FindView(R.id.avatar_btn).setVisibility(View.VISIBLE);
         
         FindView(R.id.login_btn).setVisibility(View.GONE);
         
         boolean user_fully_registered=SongtreeApi.IsUserFullyRegistered();
         
         FindView(R.id.complete_registration_btn).setVisibility(user_fully_registered==true ? View.GONE : View.VISIBLE);
         
         FindView(R.id.logout_btn).setOnClickListener(this);
         FindView(R.id.complete_registration_btn).setOnClickListener(this);
         FindView(R.id.avatar_btn).setOnClickListener(this);
      }
      else
      {
         FindView(R.id.logout_btn).setVisibility(View.GONE);
         FindView(R.id.avatar_btn).setVisibility(View.GONE);
         FindView(R.id.complete_registration_btn).setVisibility(View.GONE);
        
         FindView(R.id.login_btn).setVisibility(View.VISIBLE);
         FindView(R.id.login_btn).setOnClickListener(this);
      }
      
      FindView(R.id.report_btn).setOnClickListener(this);
      FindView(R.id.menu_btn).setOnClickListener(this);
      FindView(R.id.picker_btn).setOnClickListener(this);
      
   }
   
   @Override
   public void onClick(View v)
   {
      AccountMenuOption selected_option=AccountMenuOption.Invalid;
      
      // Each view id maps to one option; any other id leaves Invalid.
      switch(v.getId())
      {
         case R.id.complete_registration_btn:selected_option=AccountMenuOption.CompleteRegistration;break;
         case R.id.logout_btn:selected_option=AccountMenuOption.Logout;break;
         case R.id.avatar_btn:selected_option=AccountMenuOption.SelectAvatar;break;
         case R.id.login_btn:selected_option=AccountMenuOption.Login;break;
         case R.id.report_btn:selected_option=AccountMenuOption.Report;break;
         case R.id.menu_btn:selected_option=AccountMenuOption.Menu;break;
         case R.id.picker_btn:selected_option=AccountMenuOption.Picker;break;
      }
      
      if(listener!=null && selected_option!=AccountMenuOption.Invalid)
         listener.OnAccountOptionSelected(this,selected_option);
      
      // Dismisses on every click, including unmapped ones.
      dismiss();
   }
   
   /**
    * Returns null until the fragment has a view; it is used here only from onViewCreated onward.
    */
   private View FindView(int id)
   {
      if(getView()==null)
         return null;
      
      return getView().findViewById(id);
   }
  
}
