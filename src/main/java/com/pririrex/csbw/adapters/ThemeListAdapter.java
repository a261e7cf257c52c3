/*
 * Shows a mixed list of themes in a RecyclerView where each row takes one of three looks: a banner
 * image, a section title, or a theme preview made of bitmaps drawn by Utils.drawBar. fillData
 * picks the look from the entry's subclass. The chosen look shows one of three containers in the
 * shared item layout and hides the other two. Preview bitmap sizes are measured from laid-out
 * views and kept in adapter fields that all holders share. Taps and long presses go back to a
 * listener, and pseudo entries are filtered out by their type.
 */
package com.pririrex.csbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.R;
import com.pririrex.csbw.classes.Theme;
import com.pririrex.csbw.classes.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ViewHolder> {

    public interface ThemeListAdapterListener {
        void onThemeClick(Theme item);
        void onThemeLongClick(Theme item);
    }

    /**
     * List entry that shows only a drawable resource as a banner; its package name is stored with
     * it but this adapter never reads it.
     */
    public static class BannerPseudoTheme extends Theme {
        public int resId;
        public String packageName;

        public BannerPseudoTheme(int bannerResId, String bannerPackageName) {
            resId = bannerResId;
            packageName = bannerPackageName;
        }
    }

    /**
     * Entry drawn as a section heading; onClick and onLongClick both refuse it, so it never
     * reaches the listener.
     */
    public static class TitlePseudoTheme extends Theme {
        public TitlePseudoTheme(String text) {
            title = text;
        }
    }

    /**
     * Copy of a given theme whose type marks it as built in: it can be tapped like any theme, but
     * onLongClick refuses it.
     */
    public static class PreMadeTheme extends Theme {
        public PreMadeTheme(Theme theme) {
            super(theme.title,
                theme.widgetStyle,
                theme.widgetIconStyle,
                theme.searchBarStyle,
                theme.drawerIconStyle);
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private View mTheme;
        private TextView mThemeTitle;
        private ImageView mBanner;
        private ImageView mWidget;
        private ImageView mWidgetIcon;
        private ImageView mSearchBar;
        private ImageView mDrawerIcon;
        private TextView mTitle;

        /**
         * Only the banner and the theme container get listeners; the heading view has none, so
         * heading rows report no taps at all.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            mTheme = itemView.findViewById(R.id.theme);
            mThemeTitle = itemView.findViewById(R.id.tvThemeTitle);
            mBanner = itemView.findViewById(R.id.ivBanner);
            mWidget = itemView.findViewById(R.id.ivWidget);
            mWidgetIcon = itemView.findViewById(R.id.ivWidgetIcon);
            mSearchBar = itemView.findViewById(R.id.ivSearchBar);
            mDrawerIcon = itemView.findViewById(R.id.ivDrawerIcon);
            mTitle = itemView.findViewById(R.id.tvTitle);

            mBanner.setOnClickListener(this);

            mTheme.setOnClickListener(this);
            mTheme.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition finds the entry behind this row at the moment of the tap; a
            // banner tap reaches the listener as a BannerPseudoTheme.
            Theme theme = mDataset.get(getAdapterPosition());
            if (mListener != null && !(theme instanceof TitlePseudoTheme)) {
                mListener.onThemeClick(theme);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            Theme theme = mDataset.get(getAdapterPosition());
            // Only ordinary themes report a long press; returning false for the others tells the
            // system the press was not handled.
            if (mListener != null
                    && !(theme instanceof BannerPseudoTheme)
                    && !(theme instanceof TitlePseudoTheme)
                    && !(theme instanceof PreMadeTheme)) {
                mListener.onThemeLongClick(theme);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Each show method sets the visibility of all three containers because a recycled holder
         * may have shown a different row type before.
         */
        private void showAsBanner(BannerPseudoTheme banner) {
            mBanner.setImageResource(banner.resId);
            mBanner.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.GONE);
            mTheme.setVisibility(View.GONE);
        }

        private void showAsTitle(TitlePseudoTheme title) {
            mTitle.setText(title.title);
            mBanner.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            mTheme.setVisibility(View.GONE);
        }

        private void showAsTheme(Theme theme) {
            mThemeTitle.setText(theme.title);

            // Sizes are cached from the first measured views
            int width = mBarWidth;
            int height = mBarHeight;

            // A zero size means nothing was measured yet, for example before the first layout
            // pass; the cache is then read from this view, and if the view still measures zero,
            // the next bind tries again.
            if (width == 0 || height == 0) {
                mBarWidth = width = mWidget.getMeasuredWidth();
                mBarHeight = height = mWidget.getMeasuredHeight();
            }

            mWidget.setImageBitmap(Utils.drawBar(mContext, width, height, theme.widgetStyle, true));
            // The widget icon and the drawer icon share the drawer size cache, just as the widget
            // and the search bar share the bar size cache.
            if (theme.widgetIconStyle.showDrawer) {
                width = mDrawerWidth;
                height = mDrawerHeight;
                if (width == 0 || height == 0) {
                    mDrawerWidth = width = mWidgetIcon.getMeasuredWidth();
                    mDrawerHeight = height = mWidgetIcon.getMeasuredHeight();
                }
                mWidgetIcon.setImageBitmap(Utils.drawBar(mContext, width, height, theme.widgetIconStyle));
                mWidgetIcon.setVisibility(View.VISIBLE);
            } else {
                // We leave invisible so that it still takes up space
                mWidgetIcon.setVisibility(View.INVISIBLE);
            }

            // The bar size is reloaded here because the drawer branch above may have overwritten
            // width and height with the drawer size.
            width = mBarWidth;
            height = mBarHeight;
            if (width == 0 || height == 0) {
                mBarWidth = width = mSearchBar.getMeasuredWidth();
                mBarHeight = height = mSearchBar.getMeasuredHeight();
            }
            mSearchBar.setImageBitmap(Utils.drawBar(mContext, width, height, theme.searchBarStyle));

            width = mDrawerWidth;
            height = mDrawerHeight;
            if (width == 0 || height == 0) {
                mDrawerWidth = width = mDrawerIcon.getMeasuredWidth();
                mDrawerHeight = height = mDrawerIcon.getMeasuredHeight();
            }
            mDrawerIcon.setImageBitmap(Utils.drawBar(mContext, width, height, theme.drawerIconStyle));

            mBanner.setVisibility(View.GONE);
            mTitle.setVisibility(View.GONE);
            mTheme.setVisibility(View.VISIBLE);
        }
    }

    private Context mContext;
    private List<Theme> mDataset = new ArrayList<>();
    private ThemeListAdapterListener mListener;

    /**
     * Cached preview sizes in pixels, shared by every holder of this adapter; zero means not
     * measured yet.
     */
    private int mBarWidth;
    private int mBarHeight;
    private int mDrawerWidth;
    private int mDrawerHeight;


    /**
     * Copies the given themes into the adapter's own list; a null collection leaves the list
     * empty, and a null listener means taps are ignored.
     */
    public ThemeListAdapter(Context context, Collection<Theme> themes, ThemeListAdapterListener listener) {
        mContext = context;
        mListener = listener;
        if (themes != null) {
            mDataset.addAll(themes);
        }
    }

    public ThemeListAdapter(Context context, ThemeListAdapterListener listener) {
        this(context, null, listener);
    }

    @Override
    public ThemeListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_theme, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ThemeListAdapter.ViewHolder holder, int position) {
        fillData(holder, mDataset.get(position), position);
    }

    /**
     * Ids equal positions, so an id follows the slot and not the theme in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * clear, addAll and replaceAll change the list without notifying the RecyclerView; the caller
     * must call a notify method afterwards for the rows to redraw.
     */
    public void clear() {
        mDataset.clear();
    }

    public void addAll(Collection<Theme> list) {
        mDataset.addAll(list);
    }

    public void replaceAll(Collection<Theme> list) {
        mDataset.clear();
        mDataset.addAll(list);
    }

    /**
     * Title and banner are checked before the general case because both are Theme subclasses and
     * would otherwise be drawn as previews.
     */
    protected void fillData(ViewHolder viewHolder, Theme theme, int position) {
        if (theme instanceof TitlePseudoTheme) {
            viewHolder.showAsTitle((TitlePseudoTheme) theme);
        } else if (theme instanceof BannerPseudoTheme) {
            viewHolder.showAsBanner((BannerPseudoTheme) theme);
        } else {
            viewHolder.showAsTheme(theme);
        }
    }
}
