/*
 * Builds and shows the list of themes the user can apply: bundled pre-made themes interleaved with
 * banner rows, the bundled default theme, and theme files saved in the user's data folder, with
 * title rows separating the groups. loadThemes refills the one shared list and either creates the
 * adapter or hands it the new contents; refresh reruns it, and draw then rebinds the rows after
 * the next layout. Clicks come back here through the adapter listener: a banner opens the app
 * listing for its package, any other row is applied by the host AppearanceActivity, and a long
 * click asks the host to delete it. Without access to the data folder, only a permission message
 * and a button that asks the host to request access are shown.
 */
package com.pririrex.csbw.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririrex.csbw.AppearanceActivity;
import com.pririrex.csbw.CsbwActivity;
import com.pririrex.csbw.R;
import com.pririrex.csbw.adapters.ThemeListAdapter;
import com.pririrex.csbw.classes.PrefManager;
import com.pririrex.csbw.classes.Theme;
import com.pririrex.csbw.classes.Utils;
import com.pririrex.csbw.classes.Versions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemesFragment extends Fragment implements ThemeListAdapter.ThemeListAdapterListener {
    private static final String TAG = "ThemesFragment";

    private List<Theme> mThemes;
    private RecyclerView mList;
    private TextView mError;
    private Button mLoadThemes;
    private ThemeListAdapter mAdapter;

    public static ThemesFragment newInstance() {
        ThemesFragment fragment = new ThemesFragment();
        return fragment;
    }

    /**
     * The list exists from construction, before any view, so loadThemes can clear it and the
     * adapter can be built over it.
     */
    public ThemesFragment() {
        mThemes = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_themes, container, false);
        mList = (RecyclerView) v.findViewById(R.id.rvThemes);
        mError = (TextView) v.findViewById(R.id.tvError);
        mLoadThemes = (Button) v.findViewById(R.id.btnLoadThemes);

        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.setHasFixedSize(true);

        loadThemes();
        setListeners();
        draw();

        return v;
    }

    @Override
    public void onThemeClick(Theme theme) {
        // Banner rows are not real themes: clicking one opens the listing for the package it
        // carries instead of applying anything.
        if(theme instanceof ThemeListAdapter.BannerPseudoTheme) {
            String packageName = ((ThemeListAdapter.BannerPseudoTheme)theme).packageName;
            Utils.openMarketApp(getContext(), packageName);
        } else {
            ((AppearanceActivity) getActivity()).applyTheme(theme);
        }
    }

    @Override
    public void onThemeLongClick(Theme theme) {
        ((AppearanceActivity)getActivity()).deleteTheme(theme);
    }

    /**
     * Reloads from storage and schedules a one-time rebind after the next layout.
     */
    public void refresh() {
        loadThemes();
        draw();
    }

    private void loadThemes() {
        mThemes.clear();

        // Everything below, including the bundled themes, is loaded only when the host reports the
        // data folder as available.
        if(((CsbwActivity)getActivity()).isUsersDataDirectoryAvailable()) {
            try {
                // Pre-made themes
                mThemes.add(readTheme(R.raw.red_pack1));
                mThemes.add(readTheme(R.raw.red_pack2));
                // Each banner is inserted after the two themes of its pack are appended, at an
                // index three times the pack's position, which puts it in front of them. Tracing
                // the first two packs: [r1, r2] becomes [B, r1, r2], then adding f1 and f2 and
                // inserting at 3 gives [B, r1, r2, Bf, f1, f2]. A read failure throws out of the
                // try, so later packs are skipped while those already added stay.
                mThemes.add(0, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_rad_pack, "com.example.radpackfree"));
                mThemes.add(readTheme(R.raw.flight1));
                mThemes.add(readTheme(R.raw.flight2));
                mThemes.add(3, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_flight, "com.example.flightlite"));
                mThemes.add(readTheme(R.raw.flight_dark1));
                mThemes.add(readTheme(R.raw.flight_dark2));
                mThemes.add(6, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_dark_flight, "com.example.darkflightfree"));
                mThemes.add(readTheme(R.raw.material_things1));
                mThemes.add(readTheme(R.raw.material_things2));
                mThemes.add(9, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_material_things, "com.example.materialfree"));
                mThemes.add(readTheme(R.raw.lines1));
                mThemes.add(readTheme(R.raw.lines2));
                mThemes.add(12, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_lines, "com.example.linesfree"));
                mThemes.add(readTheme(R.raw.lines_dark1));
                mThemes.add(readTheme(R.raw.lines_dark2));
                mThemes.add(15, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_lines_dark, "com.example.linesdarkfree"));
                mThemes.add(readTheme(R.raw.pip_tec1));
                mThemes.add(readTheme(R.raw.pip_tec2));
                mThemes.add(18, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_piptec, "com.example.piptec"));
                mThemes.add(readTheme(R.raw.light_void1));
                mThemes.add(readTheme(R.raw.light_void2));
                mThemes.add(21, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_light_void, "com.example.lightvoidfree"));
                mThemes.add(readTheme(R.raw.dark_void1));
                mThemes.add(readTheme(R.raw.dark_void2));
                mThemes.add(24, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_dark_void, "com.example.darkvoidfree"));
                mThemes.add(readTheme(R.raw.the_grid1));
                mThemes.add(readTheme(R.raw.the_grid2));
                mThemes.add(27, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_the_grid, "com.example.thegridfree"));
                mThemes.add(readTheme(R.raw.murdered_out1));
                mThemes.add(readTheme(R.raw.murdered_out2));
                mThemes.add(30, new ThemeListAdapter.BannerPseudoTheme(R.drawable.get_theme_murdered_out, "com.example.murderedoutfree"));
            } catch (Exception ex) {
                Log.e(TAG, "Can't load pre-made themes", ex);
            }
            // The group title goes to index 0, above the first banner, only when at least one
            // bundled entry was added.
            if(mThemes.size() > 0) {
                mThemes.add(0, new ThemeListAdapter.TitlePseudoTheme(getString(R.string.pre_made_themes)));
            }

            // Default theme
            try {
                mThemes.add(readTheme(R.raw.default_theme));
                // Inserting at size minus one places the title just before the default theme
                // appended on the line above; if reading the theme throws, neither is added.
                mThemes.add(mThemes.size() - 1, new ThemeListAdapter.TitlePseudoTheme(getString(R.string.default_theme)));
            } catch (Exception ex) {
                Log.e(TAG, "Can't load default theme", ex);
            }

            // User created themes
            if(Versions.isQ()) {
                // On Q and later the folder is a document tree URI held in preferences and listed
                // through DocumentFile; older versions list the fixed folder under external
                // storage directly.
                String usersDataDirectory = PrefManager.getInstance().getUsersDataDirectory();
                DocumentFile root = DocumentFile.fromTreeUri(getContext(), Uri.parse(usersDataDirectory));
                if (root != null) {
                    DocumentFile[] files = root.listFiles();
                    boolean title = true;
                    for (DocumentFile file : files) {
                        try {
                            if (file.isFile()) {
                                // Document names can be null, so those entries are skipped before
                                // the extension check; matching ignores case.
                                if (file.getName() == null) {
                                    continue;
                                }
                                if (!file.getName().toLowerCase().endsWith(".thm")) {
                                    continue;
                                }
                                Theme theme = readTheme(file);
                                // The saved-themes title is added only after the first file
                                // parses, so a folder with no readable .thm files shows no title;
                                // a file that fails is logged and skipped without stopping the
                                // loop.
                                if (title) {
                                    mThemes.add(new ThemeListAdapter.TitlePseudoTheme(getString(R.string.saved_themes)));
                                    title = false;
                                }
                                mThemes.add(theme);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, String.format("Can't load theme from %s", file.getUri().toString()), ex);
                        }
                    }
                }
            } else {
                String path = getString(R.string.csbw_folder);
                path = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), path);
                File[] files = new File(path).listFiles();
                // listFiles gives null when the folder is missing or cannot be read, in which case
                // no saved themes are listed.
                if (files != null) {
                    boolean title = true;
                    for (File file : files) {
                        try {
                            if (file.isFile() && file.getName().toLowerCase().endsWith(".thm")) {
                                Theme theme = readTheme(file);
                                if (title) {
                                    mThemes.add(new ThemeListAdapter.TitlePseudoTheme(getString(R.string.saved_themes)));
                                    title = false;
                                }
                                mThemes.add(theme);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, String.format("Can't load theme from %s", file.toString()), ex);
                        }
                    }
                }
            }

            // The empty message appears only when the bundled, default and saved themes all
            // produced nothing.
            if(mThemes.size() == 0) {
                mError.setText(R.string.no_themes);
                mError.setVisibility(View.VISIBLE);
            } else {
                mError.setVisibility(View.GONE);
            }

            mLoadThemes.setVisibility(View.GONE);
        } else {
            // Without folder access the list is left empty, and the load button lets the user ask
            // for access.
            mError.setText(R.string.needs_save_load_theme_permissions);
            mError.setVisibility(View.VISIBLE);
            mLoadThemes.setVisibility(View.VISIBLE);
        }

        // The adapter is created once. Later loads replace its contents in place, and a view made
        // again for this fragment gets the same adapter.
        if(mAdapter == null) {
            mAdapter = new ThemeListAdapter(getContext(), mThemes, this);
        } else {
            mAdapter.replaceAll(mThemes);
            mAdapter.notifyDataSetChanged();
        }
        // A view made again has a fresh RecyclerView, so the kept adapter is attached whenever
        // this list does not already hold it.
        if (mList.getAdapter() != mAdapter)
            mList.setAdapter(mAdapter);
    }

    private void setListeners() {
        mLoadThemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppearanceActivity) getActivity()).requestLoadingThemes();
            }
        });
    }

    /**
     * Registers a listener for the next global layout that removes itself first, so it runs once,
     * and then rebinds every row; the removal call depends on the version because
     * removeOnGlobalLayoutListener exists only from Jelly Bean on. Nothing is registered if the
     * observer is no longer alive.
     */
    private void draw() {
        ViewTreeObserver vto = mList.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(Versions.isJellyBean()) {
                        mList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if(mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Bundled themes are wrapped as PreMadeTheme and get no id, unlike the file-based readers
     * below.
     */
    private Theme readTheme(int resourceId) throws IOException, JSONException {
        Theme theme = Theme.fromJSON(new JSONObject(Utils.readRawString(getContext(), resourceId)));
        return new ThemeListAdapter.PreMadeTheme(theme);
    }

    /**
     * The theme's id is set to its file path, and in the DocumentFile reader below to its URI, so
     * a saved theme is known by where it was read from.
     */
    private Theme readTheme(File rawPath) throws IOException, JSONException {
        Theme theme = Theme.fromJSON(new JSONObject(Utils.readFromFile(rawPath)));
        theme.id = rawPath.getPath();
        return theme;
    }

    private Theme readTheme(DocumentFile file) throws IOException, JSONException {
        Theme theme = Theme.fromJSON(new JSONObject(Utils.readFromFile(getContext(), file)));
        theme.id = file.getUri().toString();
        return theme;
    }
}
