/*
 * Builds a vertical menu with three children: a horizontal tab row, a 1 dp underline, and a
 * FrameLayout. setTabs fills the FrameLayout with the caller's content view, a click-to-close mask
 * and a popup frame sized as a fraction of screen height. It must run before any tab or mask
 * interaction, because maskView and contentFrame exist only after it. Tabs sit at even child
 * indices with dividers between them, so the tab at child index i owns popup i / 2. currentTab
 * stores that child index, or -1 while the menu is closed. Clicking a tab opens its popup, and
 * clicking the same tab or the mask closes the menu.
 */
package com.lorrelix.homeinn.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.lorrelix.homeinn.R;
import com.lorrelix.homeinn.util.HotelUtils;

import java.util.List;

public class DropDownMenu extends LinearLayout {

	// 顶部菜单布局
	LinearLayout tabContainer;
	// 底部容器，包含内容视图、maskView和contentFrame
	private FrameLayout rootContainer;
	// 遮罩视图
	View maskView;
	// 菜单弹出视图容器
	FrameLayout contentFrame;

	/**
	 * Colour of the thin vertical dividers between tabs; a layout attribute can override it.
	 */
	private int dividerColor = 0xffe8e9eb;

	int selectedTextColor = 0xFF2478FD;
	int normalTextColor = 0xFF313336;
	/**
	 * Both drawable ids default to 0 and are resolved with getDrawable on every tab build and
	 * click, so layouts need to supply them.
	 */
	int selectedDrawableResId;
	int normalDrawableResId;

	private int maskColor = 0xeaffffff;

	/**
	 * Applied with COMPLEX_UNIT_PX, so the default means 15 pixels unless the attribute supplies a
	 * dimension.
	 */
	private int tabTextSize = 15;

	/**
	 * Counts divider children too: the third tab is child 4.
	 */
	int currentTab = -1;
	/**
	 * Example: 0.5 on a 1920-pixel-tall screen gives a 960-pixel popup frame.
	 */
	private float popupHeightRatio = 0.5f;

	public DropDownMenu(Context context) {
		super(context, null);
	}

	public DropDownMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DropDownMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// obtainStyledAttributes() 方法用来获取属性数组

		setOrientation(VERTICAL);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DropDownMenu);

		int underlineColor = a.getColor(R.styleable.DropDownMenu_ddunderlineColor,
				0xFFcccccc);
		dividerColor = a.getColor(R.styleable.DropDownMenu_dddividerColor,
				dividerColor);
		selectedTextColor = a.getColor(R.styleable.DropDownMenu_ddselectedTextColor,
				selectedTextColor);
		normalTextColor = a
				.getColor(R.styleable.DropDownMenu_ddnormalTextColor, normalTextColor);
		// Read with getColor, white by default, and applied through setBackgroundColor.
		int tabBackgroundResId = a.getColor(
				R.styleable.DropDownMenu_ddtabBackgroundResId, Color.WHITE);
		maskColor = a.getColor(R.styleable.DropDownMenu_ddmaskColor, maskColor);
		tabTextSize = a.getDimensionPixelSize(
				R.styleable.DropDownMenu_ddtabTextSize, tabTextSize);
		selectedDrawableResId = a
				.getResourceId(R.styleable.DropDownMenu_ddselectedDrawableResId,
						selectedDrawableResId);
		normalDrawableResId = a
				.getResourceId(R.styleable.DropDownMenu_ddnormalDrawableResId,
						normalDrawableResId);
		popupHeightRatio = a.getFloat(R.styleable.DropDownMenu_ddpopupHeightRatio,
				popupHeightRatio);
		a.recycle();

		// 初始化tabContainer并添加到DropDownMenu
		tabContainer = new LinearLayout(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tabContainer.setOrientation(HORIZONTAL);
		tabContainer.setBackgroundColor(tabBackgroundResId);
		tabContainer.setLayoutParams(params);
		// The explicit indices 0, 1 and 2 fix the order: tabs, underline, then the content
		// container.
		addView(tabContainer, 0);

		// tabContainer底部分隔线
		View underlineView = new View(getContext());
		underlineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				dpToPx(1)));
		underlineView.setBackgroundColor(underlineColor);
		addView(underlineView, 1);

		// 初始化rootContainer并添加到DropDownMenu，之后会动态添加遮罩和菜单弹出视图到1，2位置
		rootContainer = new FrameLayout(context);
		rootContainer.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		addView(rootContainer, 2);
	}

	private int dpToPx(float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 2.625 gives
		// 3.125, so 3.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics()) + 0.5);
	}

	public final void setTabs(List<String> tabTexts, List<View> popupViews,
			View contentView) {
		// The sizes must match because each tab finds its popup by position.
		if (tabTexts.size() != popupViews.size()) {
			throw new IllegalArgumentException(
					"params not match, tabTexts.size() should be equal popupViews.size()");
		}
		// 初始化tabTexts
		for (int i = 0; i < tabTexts.size(); i++) {
			TextView vgTab = new TextView(getContext());
			vgTab.setSingleLine();
			vgTab.setEllipsize(TextUtils.TruncateAt.END);
			vgTab.setGravity(Gravity.CENTER);
			vgTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			// Zero width with weight 1 makes all tabs share the row equally.
			vgTab.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT,
					1.0f));
			vgTab.setTextColor(normalTextColor);
			vgTab.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
					.getDrawable(normalDrawableResId), null);
			vgTab.setText(tabTexts.get(i));
			vgTab.setPadding(dpToPx(5), dpToPx(12), dpToPx(5), dpToPx(12));
			// The final copy lets the click listener compare identities against the children.
			final TextView tabView = vgTab;
			vgTab.setOnClickListener(new OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					System.out.println(currentTab);
					// Stepping by 2 visits only tabs and skips dividers; this loop's i shadows the
					// outer one.
					for (int i = 0; i < tabContainer.getChildCount(); i += 2) {
						if (tabView == tabContainer.getChildAt(i)) {
							// Clicking the already open tab closes the menu.
							if (currentTab == i) {
								closeMenu();
							} else {
								// The frame and mask animate in only from the closed state;
								// switching between tabs just swaps popup visibility.
								if (currentTab == -1) {
									contentFrame.setVisibility(VISIBLE);
									contentFrame
											.setAnimation(AnimationUtils
													.loadAnimation(getContext(),
															R.anim.dd_menu_in));
									maskView.setVisibility(VISIBLE);
									maskView.setAnimation(AnimationUtils
											.loadAnimation(getContext(),
													R.anim.dd_mask_in));
								}
								// Tab child index maps to popup index by halving: child 4 opens
								// popup 2.
								contentFrame.getChildAt(i / 2).setVisibility(
										VISIBLE);

								currentTab = i;

								((TextView) tabContainer.getChildAt(i))
										.setTextColor(selectedTextColor);
								((TextView) tabContainer.getChildAt(i))
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												null,
												getResources()
														.getDrawable(
																selectedDrawableResId),
												null);
							}
						} else {
							((TextView) tabContainer.getChildAt(i))
									.setTextColor(normalTextColor);
							((TextView) tabContainer.getChildAt(i))
									.setCompoundDrawablesWithIntrinsicBounds(
											null,
											null,
											getResources()
													.getDrawable(
															normalDrawableResId),
											null);
							// Every other tab is reset and its popup hidden, so at most one popup
							// shows.
							contentFrame.getChildAt(i / 2).setVisibility(GONE);
						}
					}
				}
			});
			// The tab is added before its divider, which keeps tabs on even indices.
			tabContainer.addView(vgTab);
			// 添加分割线
			if (i < tabTexts.size() - 1) {
				// Dividers go only between tabs, so n tabs produce 2n - 1 children.
				View view = new View(getContext());
				LayoutParams layoutParams = new LayoutParams(dpToPx(1),
						LayoutParams.MATCH_PARENT);
				layoutParams.setMargins(dpToPx(10), dpToPx(10), 0, dpToPx(10));
				view.setLayoutParams(layoutParams);
				view.setBackgroundColor(dividerColor);
				tabContainer.addView(view);
			}
		}

		// The content goes at index 0 so the mask and popup frame stack above it.
		rootContainer.addView(contentView, 0);
		maskView = new View(getContext());
		maskView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		maskView.setBackgroundColor(maskColor);
		maskView.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				closeMenu();
			}
		});
		rootContainer.addView(maskView, 1);
		// The mask stays hidden until a tab opens.
		maskView.setVisibility(GONE);
		// 初始化contentFrame
		if (rootContainer.getChildAt(2) != null) {
			// Any existing child at index 2 is removed before the new popup frame takes that slot.
			rootContainer.removeViewAt(2);
		}
		contentFrame = new FrameLayout(getContext());
		contentFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (HotelUtils.getScreenSize(getContext()).y * popupHeightRatio)));
		contentFrame.setVisibility(GONE);
		rootContainer.addView(contentFrame, 2);
		// 初始化弹出视图
		for (int i = 0; i < popupViews.size(); i++) {
			// Popups wrap their height inside the fixed-height frame and are added in order, so
			// popup i matches tab child 2i.
			popupViews.get(i).setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			contentFrame.addView(popupViews.get(i), i);
		}
	}

	/**
	 * Renames the currently open tab; it does nothing while the menu is closed.
	 */
	public void setTabText(String text) {
		if (currentTab != -1) {
			((TextView) tabContainer.getChildAt(currentTab)).setText(text);
		}

	}

	public void setTabText(int resId) {
		if (currentTab != -1) {
			((TextView) tabContainer.getChildAt(currentTab)).setText(resId);
		}
	}

	/**
	 * Child 0 is always the first tab, whether or not the menu is open.
	 */
	public void setFirstTabText(int resId) {
		((TextView) tabContainer.getChildAt(0)).setText(resId);
	}

	public void setTabTextColor(int color) {
		if (currentTab != -1) {
			((TextView) tabContainer.getChildAt(currentTab)).setTextColor(color);
		}
	}

	/**
	 * 设置tab可点击
	 * 
	 * @param clickable
	 */
	public void setTabClickable(boolean clickable) {
		// The step of 2 skips dividers, so only tabs change clickability.
		for (int i = 0; i < tabContainer.getChildCount(); i += 2) {
			tabContainer.getChildAt(i).setClickable(clickable);
		}
	}

	/**
	 * 关闭菜单
	 */
	public final void closeMenu() {
		// Does nothing when already closed. Otherwise it resets the open tab's drawable, hides the
		// frame and mask with out animations, and sets currentTab to -1 so the next click animates
		// in again.
		if (currentTab != -1) {
			((TextView) tabContainer.getChildAt(currentTab))
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(normalDrawableResId),
							null);
			contentFrame.setVisibility(GONE);
			contentFrame.setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.dd_menu_out));
			maskView.setVisibility(GONE);
			maskView.setAnimation(AnimationUtils.loadAnimation(getContext(),
					R.anim.dd_mask_out));
			currentTab = -1;
		}
	}

}
