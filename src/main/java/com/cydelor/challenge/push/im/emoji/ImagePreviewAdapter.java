/*
 * Pages a list of image URLs in a ViewPager. In mode 0 each page only loads its image, with one
 * drawable as placeholder and error. In any other mode a page also forwards taps and save clicks
 * to the listener and shows a GIF logo for URLs ending in gif. It also shows a blocking dialog
 * while Glide loads, dismissed when the load succeeds or fails. The dialog is created once and
 * reused across pages, and a back press on it dismisses it and calls onBackPressed on the
 * listener.
 */
package com.cydelor.challenge.push.im.emoji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cydelor.challenge.R;
import com.cydelor.challenge.util.DialogUtils;

import java.util.List;

public class ImagePreviewAdapter extends PagerAdapter {
	/**
	 * Must be an Activity whenever mode is not 0, because showDialog casts it to create the
	 * dialog.
	 */
	private Context context;
	private List<String> urls;
	private Dialog dialog;
	private PreviewActionListener listener;
	private LayoutInflater inflater;
	private int mode;// 0-normal image，1-network image

	ImagePreviewAdapter(Context context, List<String> urls, int mode) {
		this.context = context;
		this.urls = urls;
		this.mode = mode;
		inflater = LayoutInflater.from(context);
	}

	public void setListener(PreviewActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null list yields no pages.
		return urls == null ? 0 : urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		if (mode == 0) {
			view = inflater.inflate(R.layout.sc_layout_image_preview, container,
					false);
			ImageView iv = view.findViewById(R.id.iv_image_preview_placeholder);
			Glide.with(context)
					.load(urls.get(position))
					.apply(new RequestOptions()
							.placeholder(R.drawable.icon_download_image_fail)
							.error(R.drawable.icon_download_image_fail))
					.into(iv);
		} else {
			// Any mode other than 0 takes this branch.
			view = inflater.inflate(R.layout.sc_layout_network_image_preview,
					container, false);
			final ImageView giphyLogo = view.findViewById(R.id.iv_chat_img_preview_giphy_logo);
			final ImageView iv = view.findViewById(R.id.iv_image_preview_placeholder);
			final TextView bigFailview = view.findViewById(R.id.tv_image_big_fail);
			final ImageView ivSave = view.findViewById(R.id.iv_chat_img_preview_save);
			final String url = urls.get(position);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onImageClick(v);
					}
				}
			});
			ivSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSaveClick(url);
					}
				}
			});
			// The suffix test is case-insensitive, so both .gif and .GIF show the logo; it does
			// not check for a dot.
			if (!TextUtils.isEmpty(url) && url.toLowerCase().endsWith("gif")) {
				giphyLogo.setVisibility(View.VISIBLE);
			}
			// All non-zero-mode pages share one dialog, so it is shown again for each page and
			// dismissed by whichever load finishes.
			showDialog();
			Glide.with(context)
					.load(url)
					.apply(new RequestOptions()
							.placeholder(R.drawable.icon_download_image_fail)
							.error(R.drawable.icon_download_image_fail))
					.listener(new RequestListener() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
							// On failure the large fail text shows and saving is hidden.
							bigFailview.setVisibility(View.VISIBLE);
							ivSave.setVisibility(View.GONE);
							dismissDialog();
							// Returning false lets Glide still set the error drawable on the view.
							return false;
						}

						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							bigFailview.setVisibility(View.GONE);
							// Save appears only for URLs starting with http in any case, so other
							// URLs load but never show the save button.
							if (url.toLowerCase().startsWith("http")) {
								ivSave.setVisibility(View.VISIBLE);
							}
							dismissDialog();
							return false;
						}
					})
					.into(iv);
		}
		container.addView(view);
		return view;
	}

	/**
	 * The dialog and its key listener are built once on first use; later calls only show it again.
	 */
	private void showDialog() {
		if (dialog == null) {
			dialog = DialogUtils.createBaseDialog((Activity) context);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Reacts only to the first back-key down event, not to repeats or the key-up.
					if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)
							&& (event.getRepeatCount() == 0)) {
						// 隐藏对话框
						if (isDialogShowing()) {
							dismissDialog();
							if (listener != null) {
								listener.onBackPressed();
							}
						}
					}
					// Returns false so the dialog's own back handling still runs after this one.
					return false;
				}
			});
		}
		dialog.show();
	}

	/**
	 * Needs showDialog to have created the dialog first, which happens only in the non-zero mode.
	 */
	public boolean isDialogShowing() {
		return dialog.isShowing();
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page object is its view, so removing it is the whole cleanup.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches because instantiateItem returns the page view itself as its key object.
		return view == object;
	}

	/**
	 * Callbacks for the non-zero mode: a tap on the page, the save icon with that page's URL, and
	 * a back press while the dialog is showing.
	 */
	public interface PreviewActionListener {

		public void onImageClick(View view);

		public void onSaveClick(String url);

		public void onBackPressed();
	}
}
