/*
 * A RelativeLayout used as one of several swappable panels under a shared parent. show() makes it
 * the only visible BlockView among its siblings, and switchTo() does the same for a sibling found
 * by id. onInit, onShow, onHide and onClick are empty hooks for subclasses, and a keyed parameter
 * map lets a caller hand data to the target panel before its onShow runs.
 */
package cn.seldevan.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class BlockView extends RelativeLayout {
    
    /**
     * Parameters only accumulate: setParams merges, and nothing here removes keys, so values from
     * an earlier switchTo stay unless they are overwritten.
     */
    private Map<String, Object> _params = new HashMap<String, Object>();
    
    public BlockView(Context context) {
        super(context);
        _initView();
    }

    public BlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initView();
    }

    public BlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _initView();
    }
    
    /**
     * Every constructor installs this listener so taps reach the onClick hook; a later
     * setOnClickListener call replaces it and the hook stops firing.
     */
    private void _initView() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fireClick();
            }
        });
    }
    
    /**
     * Runs on each attach, so onInit can run more than once if the view is detached and
     * reattached; onShow follows only when the view starts out VISIBLE.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.onInit();
        
        if (this.getVisibility() == VISIBLE) {
            onShow();
        }
    }
    
    public void fireClick() {
        onClick();
    }
    
    /*
     * Event delegate
     */
    
    public void onClick() { }
    
    public void onInit() { }
    
    public void onShow() { }
    
    public void onHide() { }
    
    /*
     * Methods
     */
    
    public void redirect(Class redirectActivity) {
        Intent nextActivity = new Intent(this.getContext(), redirectActivity);
        nextActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(nextActivity);
    }

    /**
     * Siblings whose id equals this one's are skipped, so two blocks that both lack an id (both
     * NO_ID) never hide each other; hidden siblings get onHide before this block's onShow.
     */
    public void show() {
        ViewGroup container = (ViewGroup)getParent();
        int countChildren = container.getChildCount();
        for (int i = 0; i < countChildren; i++) {
            View subview = container.getChildAt(i);
            if (subview.getId() != this.getId() && subview instanceof BlockView && subview.getVisibility() == View.VISIBLE) {
                subview.setVisibility(GONE);
                ((BlockView)subview).onHide();
            }
        }
        
        this.setVisibility(VISIBLE);
        onShow();
    }
    
    /**
     * The parent must be a RelativeLayout and the found view a BlockView, or the casts throw; an
     * unknown id does nothing.
     */
    public void switchTo(int blockViewId) {
        RelativeLayout container = (RelativeLayout)getParent();
        View newBlock = container.findViewById(blockViewId);
        if (newBlock != null) {
            ((BlockView)newBlock).show();
        }
    }
    
    public void switchTo(int blockViewId, Map<String, Object> params) {
        RelativeLayout container = (RelativeLayout)getParent();
        View newBlock = container.findViewById(blockViewId);
        if (newBlock != null) {
            ((BlockView)newBlock).setParams(params);
            ((BlockView)newBlock).show();
        }
    }
    
    /**
     * INVISIBLE still counts as visible here; only GONE, or an id that is not found, gives false.
     */
    public boolean blockIsVisible(int blockViewId) {
        RelativeLayout container = (RelativeLayout)getParent();
        View newBlock = container.findViewById(blockViewId);
        if (newBlock != null) {
            if (newBlock.getVisibility() != GONE) return true;
        }

        return false;
    }
    
    public void setParams(Map<String, Object> params) {
        this._params.putAll(params);
    }
    
    public void setParam(String name, Object value) {
        this._params.put(name, value);
    }
    
    public void setParam(String name, int value) {
        setParam(name, new Integer(value));
    }
    
    public Object getParam(String name) {
        return _params.get(name);
    }
}
