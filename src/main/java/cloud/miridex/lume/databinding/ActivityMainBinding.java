/*
 * Wraps the activity_main layout in typed, final fields so callers get each required view without
 * their own findViewById calls and casts. Callers either inflate the layout through one of the two
 * inflate methods or hand an already inflated root to bind. Both paths end in bind, which looks up
 * every required id in a fixed order and throws on the first one that is absent. The found views
 * are then passed by position to the private constructor, and the fields are never reassigned
 * after that.
 */
package cloud.miridex.lume.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.miridex.lume.DesktopTouchOverlay;
import cloud.miridex.lume.LabCampaignPanel;
import cloud.miridex.lume.R;
import cloud.miridex.lume.TouchPadOverlay;

import org.webrtc.SurfaceViewRenderer;

/** Liaison des vues de activity_main. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Held privately and exposed only through getRoot. It is the layout's root view, cast from the
     * inflated view in bind.
     */
    private final FrameLayout rootView;
    /**
     * Every public field is final and set once in the constructor, so a binding always refers to
     * the views of the single root it was built from.
     */
    public final TextView controlModePill, hud, menuPill, receiverRolePill, remoteKeyboardPill, status;
    public final Button hudButton, labButton, loginButton, logoutButton, manualButton, refreshButton, updateButton;
    public final EditText emailInput, manualInput, passwordInput;
    public final ListView deviceList;
    public final LinearLayout devicePanel, loginPanel;
    public final DesktopTouchOverlay desktopTouch;
    public final LabCampaignPanel latencyCampaignHud;
    public final TouchPadOverlay touchpad;
    public final SurfaceViewRenderer video;

    /**
     * Parameters are positional, and many share a type, such as six TextViews and seven Buttons.
     * Swapping two of them in the call from bind still compiles but wires the wrong view to a
     * field.
     */
    private ActivityMainBinding(FrameLayout r, TextView controlModePill, DesktopTouchOverlay desktopTouch,
            ListView deviceList, LinearLayout devicePanel, EditText emailInput, TextView hud,
            Button hudButton, Button labButton, LabCampaignPanel latencyCampaignHud, Button loginButton,
            LinearLayout loginPanel, Button logoutButton, Button manualButton, EditText manualInput,
            TextView menuPill, EditText passwordInput, TextView receiverRolePill, Button refreshButton,
            TextView remoteKeyboardPill, TextView status, TouchPadOverlay touchpad, Button updateButton,
            SurfaceViewRenderer video) {
        rootView=r; this.controlModePill=controlModePill; this.desktopTouch=desktopTouch; this.deviceList=deviceList;
        this.devicePanel=devicePanel; this.emailInput=emailInput; this.hud=hud; this.hudButton=hudButton; this.labButton=labButton;
        this.latencyCampaignHud=latencyCampaignHud; this.loginButton=loginButton; this.loginPanel=loginPanel;
        this.logoutButton=logoutButton; this.manualButton=manualButton; this.manualInput=manualInput; this.menuPill=menuPill;
        this.passwordInput=passwordInput; this.receiverRolePill=receiverRolePill; this.refreshButton=refreshButton;
        this.remoteKeyboardPill=remoteKeyboardPill; this.status=status; this.touchpad=touchpad;
        this.updateButton=updateButton; this.video=video;
    }

    @Override public FrameLayout getRoot(){ return rootView; }

    /**
     * Passes a null parent and attach false, so the inflated view gets no parent layout params and
     * is not added anywhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater){ return inflate(inflater,null,false); }
    public static ActivityMainBinding inflate(LayoutInflater inflater,ViewGroup parent,boolean attach){
        // The parent is passed only so the inflater can build layout params. attachToRoot stays
        // false, and the next line adds the view only when asked.
        View root=inflater.inflate(R.layout.activity_main,parent,false);
        // Assumes a non-null parent whenever attach is true, because addView is called on it.
        if(attach)parent.addView(root); return bind(root);
    }
    /**
     * Works for any view whose subtree holds every required id. The root itself must be a
     * FrameLayout, or the cast in the final return fails with ClassCastException.
     */
    public static ActivityMainBinding bind(View root){
        // Reassigned inline on each lookup so that, when a view is missing, missing reports the id
        // of that exact lookup. Only the first absent id in this order is ever reported.
        int id;
        // Each view is searched for under root by id. A null result means the layout has no view
        // with that id, and binding stops with an exception rather than leaving a null field.
        TextView controlModePill=ViewBindings.findChildViewById(root,id=R.id.control_mode_pill); if(controlModePill==null) throw missing(root,id);
        DesktopTouchOverlay desktopTouch=ViewBindings.findChildViewById(root,id=R.id.desktop_touch); if(desktopTouch==null) throw missing(root,id);
        ListView deviceList=ViewBindings.findChildViewById(root,id=R.id.device_list); if(deviceList==null) throw missing(root,id);
        LinearLayout devicePanel=ViewBindings.findChildViewById(root,id=R.id.device_panel); if(devicePanel==null) throw missing(root,id);
        EditText emailInput=ViewBindings.findChildViewById(root,id=R.id.email_input); if(emailInput==null) throw missing(root,id);
        TextView hud=ViewBindings.findChildViewById(root,id=R.id.hud); if(hud==null) throw missing(root,id);
        Button hudButton=ViewBindings.findChildViewById(root,id=R.id.hud_button); if(hudButton==null) throw missing(root,id);
        Button labButton=ViewBindings.findChildViewById(root,id=R.id.lab_button); if(labButton==null) throw missing(root,id);
        LabCampaignPanel latencyCampaignHud=ViewBindings.findChildViewById(root,id=R.id.latency_campaign_hud); if(latencyCampaignHud==null) throw missing(root,id);
        Button loginButton=ViewBindings.findChildViewById(root,id=R.id.login_button); if(loginButton==null) throw missing(root,id);
        LinearLayout loginPanel=ViewBindings.findChildViewById(root,id=R.id.login_panel); if(loginPanel==null) throw missing(root,id);
        Button logoutButton=ViewBindings.findChildViewById(root,id=R.id.logout_button); if(logoutButton==null) throw missing(root,id);
        Button manualButton=ViewBindings.findChildViewById(root,id=R.id.manual_button); if(manualButton==null) throw missing(root,id);
        EditText manualInput=ViewBindings.findChildViewById(root,id=R.id.manual_input); if(manualInput==null) throw missing(root,id);
        TextView menuPill=ViewBindings.findChildViewById(root,id=R.id.menu_pill); if(menuPill==null) throw missing(root,id);
        EditText passwordInput=ViewBindings.findChildViewById(root,id=R.id.password_input); if(passwordInput==null) throw missing(root,id);
        TextView receiverRolePill=ViewBindings.findChildViewById(root,id=R.id.receiver_role_pill); if(receiverRolePill==null) throw missing(root,id);
        Button refreshButton=ViewBindings.findChildViewById(root,id=R.id.refresh_button); if(refreshButton==null) throw missing(root,id);
        TextView remoteKeyboardPill=ViewBindings.findChildViewById(root,id=R.id.remote_keyboard_pill); if(remoteKeyboardPill==null) throw missing(root,id);
        TextView status=ViewBindings.findChildViewById(root,id=R.id.status); if(status==null) throw missing(root,id);
        TouchPadOverlay touchpad=ViewBindings.findChildViewById(root,id=R.id.touchpad); if(touchpad==null) throw missing(root,id);
        Button updateButton=ViewBindings.findChildViewById(root,id=R.id.update_button); if(updateButton==null) throw missing(root,id);
        SurfaceViewRenderer video=ViewBindings.findChildViewById(root,id=R.id.video); if(video==null) throw missing(root,id);
        // Argument order must match the constructor's parameter list exactly. See the constructor
        // comment for why a mismatch can go unnoticed.
        return new ActivityMainBinding((FrameLayout)root,controlModePill,
            desktopTouch,deviceList,devicePanel,
            emailInput,hud,hudButton,
            labButton,latencyCampaignHud,loginButton,
            loginPanel,logoutButton,manualButton,
            manualInput,menuPill,passwordInput,
            receiverRolePill,refreshButton,remoteKeyboardPill,
            status,touchpad,updateButton,video);
    }
    /**
     * Builds the exception but does not throw it; each caller in bind throws it. getResourceName
     * turns the numeric id into its full resource name, such as package:id/entry, so the message
     * names the missing view.
     */
    private static NullPointerException missing(View root,int id){ return new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id))); }
}
