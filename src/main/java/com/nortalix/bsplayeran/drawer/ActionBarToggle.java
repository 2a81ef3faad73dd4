package com.nortalix.bsplayeran.drawer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle driven by a toolbar button that shows and hides an ExpandableListView directly,
 * animating the arrow drawable itself instead of following a DrawerLayout slide.
 */
public class ActionBarToggle implements DrawerLayout.DrawerListener {

	/**
	 * Provides a generic delegate to be used by {@link ActionBarToggle} for
	 * accessing and setting the ActionBar toggle icon.
	 */
	public interface ToggleDelegate {
		/**
		 * @return the Drawable that the ActionBarDrawerToggle would set as the
		 *         icon.
		 */
		public Drawable getIcon();

		/**
		 * @return The context to use for things like inflating drawables.
		 */
		public Context getContext();

		/**
		 * @return true, if the delegate's navigation icon is currently visible
		 *         to the user
		 */
		public boolean isNavigationVisible();

		/**
		 * Update the action bar navigation contentDescription for accessibility
		 * 
		 * @param contentDescRes
		 *            A String resource to use as the content description.
		 */
		public void setDescription(int contentDescRes);

		/**
		 * Update the Drawable that acts as the toggle indicator for the
		 * navigation button.
		 * 
		 * @param upDrawable
		 *            Drawable to set as the indicator
		 * @param contentDescRes
		 *            A String resource to use as the content description.
		 */
		public void setIcon(Drawable upDrawable, int contentDescRes);
	}

	/**
	 * Allows an Activity to override the method for creating a
	 * {@link ToggleDelegate}. This Activity should also implement
	 * {@link DelegateProvider}
	 */
	public interface DelegateProvider {
		public ToggleDelegate getDelegate();
	}

	/**
	 * An implementation of {@link com.nortalix.bsplayeran.drawer.ActionBarToggle.ToggleDelegate}
	 * that works with Toolbars.
	 */
	static class ToolbarDelegate implements ToggleDelegate {
		/**
		 * Icon and description are captured once at construction, so later changes made to the
		 * toolbar elsewhere are not seen by getIcon.
		 */
		final Toolbar toolbar;
		final Drawable initialIcon;
		final CharSequence initialDescription;

		ToolbarDelegate(Toolbar toolbar) {
			this.toolbar = toolbar;
			initialIcon = toolbar.getNavigationIcon();
			initialDescription = toolbar.getNavigationContentDescription();
		}

		@Override
		public void setIcon(Drawable drawable, int contentDescRes) {
			toolbar.setNavigationIcon(drawable);
			setDescription(contentDescRes);
		}

		@Override
		public void setDescription(int contentDescRes) {
			// Zero means no resource, so the description the toolbar had at construction is
			// restored.
			if (contentDescRes == 0) {
				toolbar.setNavigationContentDescription(initialDescription);
			} else {
				toolbar.setNavigationContentDescription(contentDescRes);
			}
		}

		@Override
		public Drawable getIcon() {
			return initialIcon;
		}

		@Override
		public Context getContext() {
			return toolbar.getContext();
		}

		@Override
		public boolean isNavigationVisible() {
			// A toolbar navigation button is treated as always visible, so the missing-icon
			// warning never fires for toolbar delegates.
			return true;
		}
	}

	private boolean animateIndicator = true;

	View.OnClickListener navigationClickListener;
	boolean syncWithDrawer = true;
	private boolean warnedNoIcon = false;
	private final ToggleDelegate delegate;
	private final int openDescRes, closeDescRes;
	private Drawable navigationIcon;
	private final ExpandableListView drawerView;
	private DrawerArrowDrawable arrowDrawable;
	private boolean indicatorLocked;

	/**
	 * Delegate choice order: toolbar first, then an Activity implementing DelegateProvider, else
	 * null. With a null delegate and no arrow drawable supplied, creating the arrow dereferences
	 * the delegate and throws.
	 */
	ActionBarToggle(Activity activity, Toolbar toolbar, ExpandableListView drawerView, DrawerArrowDrawable opt_d, int openDrawerContentDescRes, int closeDrawerContentDescRes) {

		if (toolbar != null) {
			delegate = new ToolbarDelegate(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While synced, a click toggles the list; otherwise the click goes to the
					// external listener if one is set, and is dropped if not.
					if (syncWithDrawer) {
						toggleDrawer();
					} else if (navigationClickListener != null) {
						navigationClickListener.onClick(v);
					}
				}
			});
		} else if (activity instanceof DelegateProvider) {
			delegate = ((DelegateProvider) activity).getDelegate();
		} else {
			delegate = null;
			Log.w("BPActionBarToggle","activity is Null, crashing...");
		}

		this.drawerView = drawerView;
		closeDescRes = closeDrawerContentDescRes;
		openDescRes = openDrawerContentDescRes;
		// The arrow drawable is built from the delegate's context only when none was passed in.
		if( opt_d == null){
		  arrowDrawable = new DrawerArrowDrawable(delegate.getContext());
		} else {
		  arrowDrawable = opt_d;
		}
		// Must run after the delegate is assigned, since it reads the delegate's icon.
		navigationIcon = resolveIcon();
	}

	public ActionBarToggle(Activity activity, ExpandableListView drawerView, Toolbar toolbar, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		this(activity, toolbar, drawerView, null, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	/**
	 * Synchronize the state of the drawer indicator/affordance with the
	 * visibility of the linked drawer view.
	 */
	public void syncState() {
		// Visible list maps to progress 1 (arrow) and the close description; hidden maps to 0
		// (hamburger) and the open description.
		boolean is_visible = (drawerView.getVisibility() == View.VISIBLE? true: false);

		if (is_visible)
			setArrowProgress(1);
		else
			setArrowProgress(0);

		if (syncWithDrawer) {
			setIcon(arrowDrawable, is_visible? closeDescRes: openDescRes);
		}
	}

	/**
	 * This method should be called by your <code>Activity</code>'s
	 * {@link android.app.Activity#onConfigurationChanged(Configuration)}
	 * method.
	 * 
	 * @param newConfig
	 *            The new configuration
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// While the indicator is locked the cached icon is kept across configuration changes.
		if (!indicatorLocked) {
			navigationIcon = resolveIcon();
		}
		syncState();
	}

	private void toggleDrawer() {
		// Visibility flips at once and only the arrow animates; the closing animation runs 1 to 0
		// and ends in the closed callback.
		if (drawerView.getVisibility() == View.VISIBLE) {
			drawerView.setVisibility(View.GONE);
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(1,0);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float slideOffset = (float) valueAnimator.getAnimatedValue();
					onDrawerSlide(null, slideOffset);
				}
			});
			valueAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					onDrawerClosed(null);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			valueAnimator.setInterpolator(new DecelerateInterpolator());
			// Both directions last 500 ms with deceleration, feeding each frame through the slide
			// callback.
			valueAnimator.setDuration(500);
			valueAnimator.start();

		} else {
			// Opening runs 0 to 1 and ends in the opened callback, which sets the close
			// description.
			drawerView.setVisibility(View.VISIBLE);
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0,1);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float slideOffset = (float) valueAnimator.getAnimatedValue();
					onDrawerSlide(null, slideOffset);
				}
			});
			valueAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					onDrawerOpened(null);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
			valueAnimator.setInterpolator(new DecelerateInterpolator());
			valueAnimator.setDuration(500);
			valueAnimator.start();

		}
	}


	// drawer slide: moves the arrow by the offset clamped to [0, 1]
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		if (animateIndicator) {
			// Offsets outside [0, 1] are clamped, e.g. 1.2 becomes 1 and -0.1 becomes 0. With
			// animation off the arrow stays at 0 during the slide.
			setArrowProgress(Math.min(1f, Math.max(0, slideOffset)));
		} else {
			setArrowProgress(0);
		}
	}

	// drawer opened
	@Override
	public void onDrawerOpened(View drawerView) {
		setArrowProgress(1);
		if (syncWithDrawer) {
			setIndicatorDescription(closeDescRes);
		}
	}

	// drawer closed
	@Override
	public void onDrawerClosed(View drawerView) {
		setArrowProgress(0);
		if (syncWithDrawer) {
			setIndicatorDescription(openDescRes);
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	void setIcon(Drawable drawable, int contentDescRes) {
		// Warns once per instance; later calls skip the check.
		if (!warnedNoIcon && !delegate.isNavigationVisible()) {
			Log.w("BPActionBarToggle",
					"DrawerToggle may not show up because NavigationIcon is not visible. You may need to call "
							+ "actionbar.setDisplayHomeAsUpEnabled(true);");
			warnedNoIcon = true;
		}
		delegate.setIcon(drawable, contentDescRes);
	}

	void setIndicatorDescription(int contentDescRes) {
		delegate.setDescription(contentDescRes);
	}

	Drawable resolveIcon() {
		return delegate.getIcon();
	}


	private void setArrowProgress(float progress) {
		// Direction is switched only at exact endpoints, so intermediate values keep whichever
		// direction the last endpoint set.
		if (progress == 1.0f) {
			arrowDrawable.setVerticalMirror(true);
		} else if (progress == 0.0f) {
			arrowDrawable.setVerticalMirror(false);
		}
		arrowDrawable.setProgress(progress);
	}
}
