/*
 * Browses the device's folders as a grid of subfolders and image thumbnails, lets the user pick
 * images in order, and turns the picks into a new GIF, a share intent or deletions. All navigation
 * goes through setNewData, which moves mFolder and mFolderBack, saves the folder in the settings
 * and starts a SortFilesAsyncTask; that task lists and sorts in the background, then refills
 * ImageAdapter and publishes onlyFiles for the image viewer. Picks live in selectedImages, where
 * undone picks leave null placeholders so the remaining picks keep their numbers, while
 * numSelected counts only real picks. The action mode callback sends menu taps to actionCreateGif,
 * actionShare or showAlertDialog, and CreateGifAsyncTask calls back gifCreated, which moves to the
 * GIF's folder and opens it once the next listing finishes.
 */
package net.calrinor.videotogifpro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.calrinor.videotogifpro.R;
import net.calrinor.videotogifpro.VideoToGif;
import net.calrinor.videotogifpro.gif.CreateGifAsyncTask;
import net.calrinor.videotogifpro.manager.SettingsManager;
import net.calrinor.videotogifpro.utils.ImageCache;
import net.calrinor.videotogifpro.utils.ImageResizer;
import net.calrinor.videotogifpro.utils.Utils;

/**
 * Grid clicks, grid long clicks and the GIF-creation callback all land on this fragment, which is
 * why it implements the three listener interfaces and passes itself to the grid and to
 * CreateGifAsyncTask.
 */
public class FragmentGallery extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CreateGifAsyncTask.CreateGifResponder {

    /**
     * Name given to ImageCacheParams in onCreate, so all thumbnails this gallery decodes share one
     * cache under this name.
     */
    public static final String IMAGE_CACHE_DIR = "thumbnails";

    private SettingsManager settingsManager;

    /**
     * Thumbnail size in pixels, read from a dimension resource. It sizes the ImageResizer and,
     * added to the spacing, is the unit setColumnsAndHeight divides the grid width by.
     */
    private int mImageThumbSize;

    /**
     * Gap in pixels between cells, subtracted from each column's share of the width to get the
     * square cell size.
     */
    private int mImageThumbSpacing;

    private GridView mGridView;

    private File mFolder; // Current Folder
    /**
     * Null when the current folder has no parent or sits at the system root; onBackPressed then
     * returns false so the activity handles the back key itself.
     */
    private File mFolderBack; // Back Folder;
    private ImageAdapter mAdapter;
    private ImageResizer mImageResizer;
    private ActionMode actionMode;
    /**
     * Number of real picks, the non-null entries of selectedImages. It rises and falls in
     * checkActionModeMenuBehavior, rises in SelectAllImagesFromFolder and is reset to zero in
     * actionClear.
     */
    private int numSelected = 0;
    private TextView emptyFolder;
    /**
     * Absolute paths in pick order; an entry's index plus one is the number shown on its badge.
     * Undone picks become null so later numbers stay put, and the next pick fills the first null.
     * Example: picks A, B, C give [A, B, C]; undoing B gives [A, null, C]; picking D gives [A, D,
     * C], with D showing 2.
     */
    private ArrayList<String> selectedImages;
    /**
     * The one listing that may update the grid. Every place that starts a new listing cancels an
     * unfinished one first, so a slower old listing cannot overwrite a newer folder.
     */
    private SortFilesAsyncTask sortFilesTask;

    /**
     * Kept so a second long-press on a folder, or onPause, can cancel a select-all that is still
     * running.
     */
    private SelectAllImagesFromFolder selectAllImagesTask;

    /**
     * Held in a field so the dialog's own button handlers can dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Set from the intent extra "gifpath"; when that file exists, onCreate opens its parent folder
     * instead of the saved one.
     */
    private File gifPath;

    /**
     * Breadcrumb bar filled by buildExplorerBar; null until onCreateView runs, which
     * buildExplorerBar checks for.
     */
    private TextView mExplorerText;

    /**
     * First visible grid position, saved by setNewData when a subfolder is opened and restored by
     * SortFilesAsyncTask when the user comes back (imBack).
     */
    private int lastPosition = 0;
    /**
     * Written by the background listing and read by checkEmptyVisibility after it finishes; true
     * when the folder has no subfolder and no matching image.
     */
    private boolean isEmpty;

    /**
     * Set by gifCreated so that the next completed listing opens the viewer on currentGif; cleared
     * once that intent is started.
     */
    private boolean launchViewer = false;

    // Variable to store current GIF created
    private File currentGif;
    /**
     * Absolute paths of the images in the current folder, in grid order, handed to the viewer as
     * "extra_image" together with the tapped path.
     */
    private ArrayList<String> onlyFiles;

    /**
     * Matched as plain suffixes of the lowercased file name without a dot, so "photo.JPG" passes
     * as well as "photo.jpg".
     */
    private final String[] okFileExtensions = new String[] {"jpg", "png", "gif",
            "bmp"};

    /**
     * Used for the main listing: every directory is accepted on the first loop pass, and a file is
     * accepted when its lowercased name ends with one of the extensions.
     */
    private FileFilter filter = new FileFilter() {
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.isDirectory()) {
                    return true;
                } else {
                    if (file.getName()
                            .toLowerCase(Locale.getDefault())
                            .endsWith(extension)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Used by SelectAllImagesFromFolder: only regular files with a listed extension pass, so
     * selecting a folder never picks up its subfolders.
     */
    private FileFilter filterOnlyImages = new FileFilter() {

        @Override
        public boolean accept(File file) {
            for (String extension : okFileExtensions) {
                if (file.isFile()) {
                    if (file.getName().toLowerCase(Locale.getDefault())
                            .endsWith(extension)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Chooses the start folder in this order: the folder saved in the settings if it still exists
     * and is a directory, else the external storage root when mounted, else the system root; an
     * existing gifpath overrides all of them. It then starts the first listing and sets up the
     * thumbnail loader with a cache.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        VideoToGif app = (VideoToGif) getActivity().getApplication();
        settingsManager = app.getSettingsManager();

        // try get GIFPath from Intent
        String path = getActivity().getIntent().getStringExtra("gifpath");
        // No "gifpath" extra leaves gifPath null and the folder choice below unchanged.
        if (path != null) {
            this.gifPath = new File(path);
        }
        // try restoring last folder
        String folder = settingsManager.getFolder();

        if (folder != null) {
            File f = new File(folder);
            if (f.exists() && f.isDirectory()) {
                if (f != Environment.getRootDirectory()) {
                    mFolder = f;
                    mFolderBack = f.getParentFile();
                }
            }
        }
        // Reached when nothing was saved or the saved path no longer exists or is not a directory.
        if (mFolder == null) {
            if (Environment.getExternalStorageState().contentEquals(
                    Environment.MEDIA_MOUNTED)) {
                mFolder = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath());
                mFolderBack = mFolder.getParentFile();

            } else {
                mFolder = new File(Environment.getRootDirectory()
                        .getAbsolutePath());
                // No back folder at the system root, so back leaves the gallery.
                mFolderBack = null;

            }
        }

        // we don't want all folder, only the one with GIF
        if (gifPath != null) {
            // A path to a missing GIF is ignored and the folder chosen above stays.
            if (gifPath.exists()) {
                mFolder = gifPath.getParentFile();
                mFolderBack = mFolder.getParentFile();
            }
        }

        mImageThumbSize = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_spacing);

        sortFilesTask = new SortFilesAsyncTask();
        // execute runs onPreExecute at once on this thread, so buildExplorerBar is called before
        // the view exists; it leaves the text alone while mExplorerText is null.
        sortFilesTask.execute(false);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
                IMAGE_CACHE_DIR);
        // A quarter of the app's memory is given to the in-memory thumbnail cache.
        cacheParams.setMemCacheSizePercent(0.25f);

        mImageResizer = new ImageResizer(getActivity(), mImageThumbSize);
        // Shown in each cell until its thumbnail has been decoded.
        mImageResizer.setLoadingImage(R.drawable.empty_photo);
        mImageResizer.addImageCache(getActivity().getSupportFragmentManager(),
                cacheParams);

    }

    /**
     * Starts another listing each time the view is built and wires the grid's click, scroll and
     * layout listeners to this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // let's try to force refresh
        sortFilesTask = new SortFilesAsyncTask();
        sortFilesTask.execute(false);

        View v = inflater.inflate(R.layout.fragment_gallery, container, false);

        mGridView = (GridView) v.findViewById(R.id.gridview);
        // Draws the press highlight over the thumbnails rather than under them, where the image
        // would hide it.
        mGridView.setDrawSelectorOnTop(true);

        emptyFolder = (TextView) v.findViewById(R.id.empty_folder);

        mExplorerText = (TextView) v.findViewById(R.id.tv_explorer);
        // A new view starts with no picks, so badges and selection begin empty each time the view
        // is built.
        selectedImages = new ArrayList<String>();

        // Called again here because the call made by the onCreate listing found no text view yet.
        buildExplorerBar();

        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        mGridView.setFastScrollEnabled(true);
        mGridView.setSmoothScrollbarEnabled(true);
        // Loading pauses only during a fling; any other scroll state lets the loader resume.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageResizer.setPauseWork(true);
                } else {
                    mImageResizer.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        // This listener is used to get the final width of the GridView and then
        // calculate the number of columns and the width of each column. The
        // column width is used to set the height of each view so we get nice
        // square thumbnails.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The layout listener fires on every layout pass; the zero-columns guard
                        // makes sizing run once per adapter. If the grid still has zero width,
                        // setColumnsAndHeight leaves the columns at zero and the next pass tries
                        // again.
                        if (mAdapter != null && mAdapter.getNumColumns() == 0) {
                            setColumnsAndHeight();
                        }
                    }
                });

        return v;
    }

    /**
     * Keeps the screen on while the host activity shows this fragment; the flag is set on the
     * activity's window.
     */
    @Override
    public void onAttach(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Undoes the early-exit flag that onDestroy sets, so thumbnail loads may complete again.
        mImageResizer.setExitTasksEarly(false);
        // A listing that onPause cancelled runs again, so the grid and the spinner catch up.
        if (sortFilesTask != null && sortFilesTask.isCancelled()) {
            sortFilesTask = new SortFilesAsyncTask();
            sortFilesTask.execute(false);
        }

    }

    /**
     * Cancels an unfinished listing and select-all. A cancelled listing skips onPostExecute, which
     * is why onResume checks isCancelled and starts a new one.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Unpauses the loader in case a fling was in progress, so it is not left paused when the
        // user returns.
        mImageResizer.setPauseWork(false);
        if (sortFilesTask != null
                && sortFilesTask.getStatus() != AsyncTask.Status.FINISHED) {
            sortFilesTask.cancel(true);
        }
        if (selectAllImagesTask != null
                && selectAllImagesTask.getStatus() != AsyncTask.Status.FINISHED) {
            selectAllImagesTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending loads stop early, the cache is written out and then closed, in that order,
        // before the fragment goes away.
        mImageResizer.setExitTasksEarly(true);
        mImageResizer.flushCache();
        mImageResizer.closeCache();
        System.gc();
    }

    /**
     * Sets mNumColumns and mItemHeight when the layout of the grid is complete
     */
    private void setColumnsAndHeight() {
        // Grid width divided by one cell plus its gap, in integer arithmetic. Example: width 1080,
        // thumb 200, spacing 10 gives 1080 / 210 = 5 columns and a column width of 1080 / 5 - 10 =
        // 206.
        final int numColumns = (int) Math.floor(mGridView.getWidth()
                / (mImageThumbSize + mImageThumbSpacing));
        // Zero columns means the grid is narrower than one cell, for example zero wide before
        // layout; nothing is set and the layout listener tries again.
        if (numColumns > 0) {
            final int columnWidth = (mGridView.getWidth() / numColumns)
                    - mImageThumbSpacing;
            // numColumn and columnWidth are passed to adapter
            mAdapter.setNumColumns(numColumns);
            // setting heights equals to column width to get square views
            mAdapter.setItemHeight(columnWidth);
        }
    }

    /**
     * A long-press on a GIF toggles its pick (a plain tap on a GIF opens it), on a still image
     * opens the viewer, and on a folder picks all its images. Returning true keeps the plain click
     * from firing as well.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
            long id) {

        ViewHolder aux = (ViewHolder) v.getTag();

        if (!aux.file.isDirectory()) {
            if (aux.file.getName().toLowerCase(Locale.getDefault())
                    .endsWith("gif")) {
                checkActionModeMenuBehavior(aux);
            } else {
                launchImageVisor(aux, v);
            }
        } else {
            // Only one select-all runs at a time; an older one still running is cancelled.
            if (selectAllImagesTask != null
                    && selectAllImagesTask.getStatus() != AsyncTask.Status.FINISHED) {
                selectAllImagesTask.cancel(true);
            }

            selectAllImagesTask = new SelectAllImagesFromFolder();
            selectAllImagesTask.execute(aux.file);
        }

        return true;
    }

    /**
     * A tap opens folders, opens a GIF in the viewer while nothing is picked, and otherwise
     * toggles the tapped file's pick. Once the last pick is undone the action mode finishes and
     * actionClear empties the list, placeholders included, so a GIF tap opens the viewer again.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        ViewHolder aux = (ViewHolder) v.getTag();

        if (aux.file.isDirectory()) {
            setNewData(aux.file);
        } else {
            if (aux.file.getName().toLowerCase(Locale.getDefault())
                    .endsWith("gif")
                    && selectedImages.isEmpty()) {
                launchImageVisor(aux, v);
            } else {
                checkActionModeMenuBehavior(aux);
            }
        }
    }

    /**
     * Starts the viewer with the whole folder's image list and the tapped path as the start
     * position. On Jelly Bean and later the viewer scales up from the tapped cell's bounds; older
     * devices start it without the animation, and the lint suppression covers the newer API.
     */
    @SuppressLint("NewApi")
    private void launchImageVisor(ViewHolder item, View v) {

        Intent i = new Intent(getActivity(), ImageDetailsActivity.class);
        i.putStringArrayListExtra("extra_image",
                onlyFiles);
        i.putExtra("extra_image_pos",
                item.file.getAbsolutePath());

        if (Utils.hasJellyBean()) {

            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v,
                    0, 0,
                    v.getWidth(), v.getHeight());

            getActivity().startActivity(i, options.toBundle());

        } else {

            startActivity(i);

        }
    }

    /**
     * Helper method to encapsulate ActionMode behavior. If there are more than
     * 0 element selected, that will show ActionMode and will update selected
     * items count. When all items are unselected this will remove ActionMode.
     */
    private void checkActionModeMenuBehavior(ViewHolder item) {
        // Toggles one file's pick. position stays -1 when the list has no free null slot;
        // otherwise it is the first null slot, which the new pick takes.
        int position = -1;
        String fileName = item.file.getAbsolutePath();
        if (!selectedImages.contains(fileName)) {
            numSelected++;

            // indexOf(null) returns the first null, which is the entry this loop stopped on.
            for (String f : selectedImages) {
                if (f == null) {
                    position = selectedImages.indexOf(f);
                    break;
                }

            }
            // With no placeholders the list holds exactly the real picks, so the new path's index
            // plus one equals numSelected. Example: [A, B] plus C gives numSelected 3 and badge 3.
            if (position < 0) {
                selectedImages.add(fileName);
                item.count.setText(String.valueOf(numSelected));
            } else {
                // Replacing the null keeps the list length and every other pick's index, so the
                // badge shows the reused slot's number.
                selectedImages.remove(position);
                selectedImages.add(position, fileName);
                item.count.setText(String.valueOf(position + 1));
            }

            item.count.setVisibility(View.VISIBLE);

        } else {
            // The undone pick is swapped for null at the same index, so later picks keep their
            // numbers. Example: undoing B in [A, B, C] leaves [A, null, C] and C still shows 3.
            position = selectedImages.indexOf(fileName);
            selectedImages.remove(fileName);
            selectedImages.add(position, null);
            item.count.setText("0");
            item.count.setVisibility(View.GONE);
            numSelected--;

        }

        // The first pick opens the action mode. When the count falls to zero, finishing the mode
        // triggers onDestroyActionMode, which clears the list and placeholders.
        if (actionMode == null) {
            actionMode = ((ActionBarActivity) getActivity())
                    .startSupportActionMode(new SelectionActionModeCallback());

        } else if (numSelected < 1) {
            actionMode.finish();
        }

    }

    /**
     * Called when onBack key is pressed. If no more back folder avaliable,
     * return false to activity.
     */
    public boolean onBackPressed() {
        // Passes mFolderBack itself, so setNewData's identity check sees a step back and restores
        // the saved scroll position.
        boolean haveParent = false;

        if (mFolder != null && mFolderBack != null) {
            haveParent = true;
            setNewData(mFolderBack);
        }
        return haveParent;
    }

    /**
     * Simple check for each folder navigated;
     */
    private void setNewData(File fileClicked) {

        boolean imBack = false;
        if (fileClicked.exists()) {
            // Compared by object identity: only the mFolderBack object, as passed by
            // onBackPressed, counts as going back. Breadcrumb and gifCreated calls pass new File
            // objects, take the forward branch and make the folder just left the back folder.
            if (fileClicked == mFolderBack) {
                imBack = true;
                mFolder = mFolderBack; // se atualiza mFolder
                if (mFolder.getParentFile() != null) {
                    mFolderBack = mFolder.getParentFile();
                } else {
                    mFolderBack = null;
                }
            } else {
                // Saved before moving forward so a later step back can return to this scroll
                // position.
                lastPosition = mGridView.getFirstVisiblePosition();
                mFolderBack = mFolder;
                mFolder = fileClicked;
            }

            // Stored so onCreate reopens this folder next time.
            settingsManager.setFolder(fileClicked.getAbsolutePath());

            // A cancelled listing never reaches onPostExecute, so an older, slower listing cannot
            // overwrite the grid of the folder chosen now.
            if (sortFilesTask != null
                    && sortFilesTask.getStatus() != AsyncTask.Status.FINISHED) {
                sortFilesTask.cancel(true);
            }

            sortFilesTask = new SortFilesAsyncTask();
            sortFilesTask.execute(imBack);
        }

    }

    /**
     * Called by Activity to show the camera pictures folder.
     */
    public void showCameraPictures() {
        // The public camera folder; if it is missing a toast is shown, and only while the fragment
        // is attached to an activity.
        File path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (path.exists() && path.isDirectory()) {
            setNewData(path);
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        R.string.default_camera_pictures_folder_not_found,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Called by Activity to show the folder with the created GIFs.
     */
    public void showGifsFolder() {
        // Starts from the public pictures folder; when storage is mounted the path is rebuilt from
        // the external storage root, and sdCard records which case applies.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VideoToGif");

        boolean sdCard = true;
        if (Environment.getExternalStorageState().contentEquals(
                Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(new File(
                    Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES), "VideoToGif");

        } else {
            sdCard = false;
        }
        // If the folder cannot be made, an unmounted device stops here without any message, while
        // a mounted one tries the public path once more and stops only if that fails too.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                if (!sdCard) {
                    return;
                }
                // fall back to the public pictures folder
                mediaStorageDir = new File(
                        Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "VideoToGif");
                if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                    return;
                }
            }
        }
        setNewData(mediaStorageDir);
    }

    /**
     * Shows the empty-folder label when the last listing found nothing, and hides it otherwise.
     */
    private void checkEmptyVisibility() {
        if (isEmpty) {
            emptyFolder.setVisibility(View.VISIBLE);
        } else {
            emptyFolder.setVisibility(View.GONE);
        }
    }

    /**
     * Helper method to format Gallery explorer text
     */
    private String addSpacesExplorerBar(String file) {
        // Turns an absolute path into breadcrumb segments joined by " / ". Example:
        // "/storage/emulated/0" gives " / storage / emulated / 0"; i starts at 1 to skip the
        // leading slash. "/" alone gives " / ", and an empty string gives a single space.
        String formated;
        if (file.length() < 1) {
            formated = " " + file;
        } else {
            StringBuilder builder = new StringBuilder();
            int i = 1;
            int next = file.indexOf("/", i);

            while (next != -1) {
                builder.append(" / " + file.substring(i, next));
                i = next + 1;
                next = file.indexOf("/", i);

            }

            builder.append(" / " + file.substring(i, file.length()));
            formated = builder.toString();
        }

        return formated;
    }

    private void buildExplorerBar() {
        if (mFolder == null) {
            mFolder = new File(Environment.getRootDirectory()
                    .getAbsolutePath());
        }
        // The bar text is "/ ", the root label, then the spaced path; the root label always starts
        // at offset 2.
        String newFileUrl = "/ " + getString(R.string.root)
                + addSpacesExplorerBar(mFolder.getAbsolutePath());
        final SpannableString span = new SpannableString(newFileUrl);
        File aux = new File(mFolder.getAbsolutePath());
        // index is where the segment after the one searched for starts: first the current folder.
        int index = newFileUrl.length() - aux.getName().length();

        // Every folder between the root and the current one gets a link; the current folder and
        // the top-level folder under "/" do not. Example: for /storage/emulated/0, "emulated" and
        // "storage" become links, then the loop stops because isLastDirectory is true for
        // /storage. For /storage itself, or for "/", the loop does not run.
        while (aux.getParentFile() != null && !isLastDirectory(aux)) {
            aux = aux.getParentFile();
            // lastIndexOf searches backwards from just before the " / " that ends this segment, so
            // that a name that also appears in a later segment matches its own one.
            int start = newFileUrl.lastIndexOf(aux.getName(), index - 3 - aux.getName().length());
            // start is where that folder's name begins, so start becomes the next round's index
            // and the search moves one segment left each time.
            int end = start + aux.getName().length();
            setClickAndStyle(span, start, end, aux);
            index = start;
        }
        // The root label is always a link to "/", even when "/" is already the current folder.
        setClickAndStyle(span, 2,
                2 + getString(R.string.root).length(), new File("/"));

        if (mExplorerText != null) {
            mExplorerText.setText(span, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
            mExplorerText.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    /**
     * Puts four spans on the same range: a tap that calls setNewData with the given folder, bold
     * text, 1.1 times the size and black colour.
     */
    private void setClickAndStyle(SpannableString span, int start, int end,
            final File name) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                setNewData(name);

            }

        };
        span.setSpan(clickableSpan, start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new RelativeSizeSpan(1.1f),
                start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.BLACK),
                start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

    }

    /**
     * True only for a direct child of the filesystem root, such as /storage; false for "/" itself
     * and for deeper folders.
     */
    private boolean isLastDirectory(File f) {
        boolean last = false;

        if (f.getParentFile() != null) {
            if (f.getParentFile().getParentFile() == null) {
                last = true;
            }
        }
        return last;
    }

    /**
     * Helper method to check if at least two files are selected.
     */
    private boolean haveAtLeastTwoSelectedFiles() {
        // Counts non-null entries and stops at the second one, so placeholders never count as
        // picks.
        int count = 0;
        boolean have = false;
        for (String f : selectedImages) {
            if (f != null) {
                count++;
                if (count > 1) {
                    have = true;
                    break;
                }
            }
        }
        return have;
    }

    /**
     * Needs at least two real picks and an output file; getOutputMediaFile returns null after it
     * has shown its own warning. The non-null paths are copied in pick order, and this fragment is
     * passed as the responder that receives gifCreated.
     */
    protected void actionCreateGif() {
        if (haveAtLeastTwoSelectedFiles()) {

            File gif = getOutputMediaFile();
            if (gif != null) {
                ArrayList<String> aux = new ArrayList<String>();

                for (String file : selectedImages) {
                    if (file != null)
                        aux.add(file);
                }

                CreateGifAsyncTask task = new CreateGifAsyncTask(getActivity(),
                        aux,
                        gif, this, settingsManager);
                task.execute(true);
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_gallery_new_gif,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True as soon as one non-null pick is found; a list of only placeholders counts as empty.
     */
    private boolean haveSelectedFiles() {
        boolean have = false;

        for (String f : selectedImages) {
            if (f != null) {
                have = true;
                break;
            }
        }
        return have;
    }

    /**
     * Asks before deleting and runs actionDeleteFiles only on OK; both buttons dismiss the dialog
     * and clear the field.
     */
    protected void showAlertDialog() {
        if (haveSelectedFiles()) {
            // The count in the title is the number of real picks, without the null placeholder
            // slots.
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(String.format(getString(R.string.delete_images),
                            numSelected))
                    .setMessage(R.string.are_you_sure_)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    alertDialog.dismiss();
                                    alertDialog = null;
                                    actionDeleteFiles();

                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }
                            })
                    .show();
        } else {
            Toast.makeText(getActivity(), R.string.msg_gallery_delete,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The deletion runs on a background thread while DeleteFilesAsyncTask shows a progress dialog.
     */
    protected void actionDeleteFiles() {
        new DeleteFilesAsyncTask().execute();
    }

    /**
     * Empties the list, placeholders included, resets the count and redraws so all badges
     * disappear. onDestroyActionMode calls this again when the mode finishes, but
     * onDestroyActionMode first sets actionMode to null and the empty list makes the second call
     * do nothing.
     */
    protected void actionClear() {
        if (selectedImages != null && !selectedImages.isEmpty()) {
            selectedImages.clear();
            numSelected = 0;
            mAdapter.notifyDataSetChanged();
            if (actionMode != null) {
                actionMode.finish();
            }
        }

    }

    protected void actionShare() {
        ArrayList<Uri> toSend = new ArrayList<Uri>();
        for (String f : selectedImages) {
            if (f != null)
                toSend.add(Uri.fromFile(new File(f)));
        }

        if (!toSend.isEmpty()) {
            Intent shareIntent = new Intent();
            if (toSend.size() > 1) {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        toSend);

            } else {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, toSend.get(0));
            }
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent,
                    getResources().getText(R.string.send_to)));
        } else {
            Toast.makeText(getActivity(), R.string.select_images_to_share,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called back by CreateGifAsyncTask. When the file exists, finishing the action mode clears
     * the picks, and moving to the GIF's folder starts a listing whose onPostExecute opens the
     * viewer on this GIF.
     */
    @Override
    public void gifCreated(File gif) {
        if (gif.exists()) {
            if (actionMode != null) {
                actionMode.finish();
            }
            launchViewer = true;
            currentGif = gif;
            setNewData(gif.getParentFile());
        }

    }

    /**
     * Picks the output folder the same way showGifsFolder does, but shows a warning dialog and
     * returns null when the folder cannot be made. The name is "GIF_" plus a yyyyMMdd_HHmmss
     * timestamp in the default locale, plus ".gif".
     */
    private File getOutputMediaFile() {

        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "VideoToGif");

        boolean sdCard = true;
        if (Environment.getExternalStorageState().contentEquals(
                Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(new File(
                    Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_PICTURES), "VideoToGif");

        } else {
            sdCard = false;
        }

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                if (sdCard) {
                    mediaStorageDir = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "VideoToGif");

                    if (!mediaStorageDir.exists()) {
                        if (!mediaStorageDir.mkdirs()) {
                            alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.warning)
                                    .setMessage(
                                            R.string.fail_to_create_directory)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    alertDialog.dismiss();

                                                }
                                            })
                                    .show();
                            return null;
                        }
                    }

                } else {
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.fail_to_create_directory)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            alertDialog.dismiss();

                                        }
                                    })
                            .show();
                    return null;

                }
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault())
                .format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "GIF_" + timeStamp + ".gif");

        return mediaFile;

    }

    /**
     * Saves the order and lists the current folder again. Only DATE_ASC, NAME_ASC, DATE_DESC and
     * NAME_DESC sort; any other value leaves the file system's listing order.
     */
    protected void sortGalleryBy(String order) {
        settingsManager.setOrder(order);

        if (sortFilesTask != null
                && sortFilesTask.getStatus() != AsyncTask.Status.FINISHED) {
            sortFilesTask.cancel(true);
        }
        sortFilesTask = new SortFilesAsyncTask();
        sortFilesTask.execute(false);

    }

    /**
     * Deletes the picked files in the background and then removes the deleted ones from the grid.
     */
    class DeleteFilesAsyncTask extends AsyncTask<Void, Void, ArrayList<File>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPostExecute(ArrayList<File> result) {
            super.onPostExecute(result);
            // The deleted files are already held in result, so the selection can be cleared, and
            // the action mode closed, before the grid is updated.
            actionClear();
            String[] paths = new String[result.size()];
            String[] mime = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                // ArrayAdapter.remove uses File.equals, which compares paths, so the removed entry
                // is the one for that path.
                mAdapter.remove(result.get(i));
                paths[i] = result.get(i).getAbsolutePath();
                mime[i] = "image/*";
            }
            // Notify-on-change was switched off in onPreExecute, so the removals above redraw the
            // grid once, here.
            mAdapter.notifyDataSetChanged();
            pDialog.dismiss();
            // The media scanner is told about the deleted paths so the system's media index drops
            // them.
            if (getActivity() != null) {
                MediaScannerConnection.scanFile(getActivity(), paths, mime,
                        null);
            }
        }

        /**
         * A cancelled deletion does no grid removal; it closes the dialog and redraws.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (pDialog != null) {
                pDialog.dismiss();
            }
            mAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle(getString(R.string.gif));
            pDialog.setMessage(getString(R.string.deleting_));
            pDialog.setIndeterminate(false);
            // Turned off so that each remove in onPostExecute does not redraw the grid on its own.
            mAdapter.setNotifyOnChange(false);
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<File> doInBackground(Void... params) {
            ArrayList<File> filestoremove = new ArrayList<File>();

            // Skips placeholders, missing paths and directories; a file whose delete call fails
            // stays in the grid.
            for (String file : selectedImages) {
                if (file != null) {
                    File f = new File(file);
                    if (f.exists()) {
                        // Only files that were really deleted are removed from the grid.
                        if (!f.isDirectory() && f.delete()) {
                            filestoremove.add(f);
                        }
                    }
                }
            }
            return filestoremove;
        }

    }

    /**
     * Menu for the picks; menu taps go to the create, share and delete helpers.
     */
    private class SelectionActionModeCallback implements
            ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A negative count makes this return false, which stops the action mode from starting.
            if (numSelected < 0) {
                return false;
            }
            getActivity().getMenuInflater().inflate(R.menu.menu_action, menu);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_create_gif: {
                    // A GIF needs more than one pick; otherwise a long toast asks for at least
                    // two.
                    if (numSelected > 1) {
                        actionCreateGif();
                    } else {
                        Toast.makeText(getActivity(),
                                R.string.at_least_take_two_pictures,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.action_share_selected: {
                    if (numSelected > 0) {
                        actionShare();
                    }
                    break;
                }
                case R.id.action_delete_selected: {
                    if (numSelected > 0) {
                        showAlertDialog();
                    }
                    break;
                }

                default:
                    break;
            }
            // Every menu tap is reported as handled, including unknown ids.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Cleared before actionClear so that its own finish call is skipped and the mode is
            // not finished twice.
            actionMode = null;
            actionClear();

        }

    }

    /**
     * Lists a folder's images, not its subfolders, in the gallery's current order, and adds them
     * all to the picks.
     */
    class SelectAllImagesFromFolder extends
            AsyncTask<File, Void, List<File>> {

        @Override
        protected List<File> doInBackground(File... file) {

            List<File> result = new ArrayList<>();
            List<File> container = new ArrayList<>();

            // listFiles returns null when the folder cannot be read; result then stays an empty
            // list and onPostExecute shows the no-pictures toast.
            File[] listImages = file[0].listFiles(filterOnlyImages);
            if (listImages != null) {
                for (File f : listImages) {
                    container.add(f);
                }
                String order = settingsManager.getOrder();
                try {
                    if (order.contentEquals("DATE_ASC")) {
                        Collections.sort(container, new SortByFileDateAsc());
                    } else if (order.contentEquals("NAME_ASC")) {
                        Collections.sort(container, new SortByFileNameAsc());
                    } else if (order.contentEquals("DATE_DESC")) {
                        Collections.sort(container, new SortByFileDateDesc());
                    } else if (order.contentEquals("NAME_DESC")) {
                        Collections.sort(container, new SortByFileNameDesc());
                    }

                    // A sort error makes the result null, which onPostExecute also treats as
                    // nothing found.
                    result = container;
                } catch (IllegalArgumentException e) {
                    Log.e("Sorting images", "Error sorting images from Gallery");
                    result = null;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<File> files) {
            super.onPostExecute(files);

            // Files already in the list are not added twice, and numSelected and the toast count
            // only the new ones.
            if (files != null && !files.isEmpty()) {
                int added = 0;
                for (File f : files) {
                    // New picks are appended at the end and do not fill null placeholders.
                    if (!selectedImages.contains(f.getAbsolutePath())) {
                        selectedImages.add(f.getAbsolutePath());
                        numSelected++;
                        added++;
                    }
                }

                // Opens the action mode if this is the first pick; an existing mode is kept.
                if (actionMode == null && getActivity() != null) {
                    actionMode = ((ActionBarActivity) getActivity())
                            .startSupportActionMode(new
                                    SelectionActionModeCallback());
                }
                Toast.makeText(getActivity(),
                        added + " " + getString(R.string.pictures_added),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.no_pictures_found,
                            Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    /**
     * Lists mFolder in the background, sorts directories and images separately in the saved order,
     * and returns directories first, then images. The Boolean parameter says whether this listing
     * follows a step back.
     */
    class SortFilesAsyncTask extends AsyncTask<Boolean, Void, List<File>> {

        /**
         * Set in doInBackground and read in onPostExecute to pick the scroll position.
         */
        private boolean imBack;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Updates the breadcrumb bar for the new mFolder at once and shows the action bar
            // spinner until the listing ends.
            buildExplorerBar();
            if (getActivity() != null) {
                ((ActionBarActivity) getActivity())
                        .setSupportProgressBarIndeterminateVisibility(true);
            }
        }

        @Override
        protected List<File> doInBackground(Boolean... params) {
            imBack = params[0];
            if (mFolder == null) {
                mFolder = new File(Environment.getRootDirectory()
                        .getAbsolutePath());
            }

            // onlyFiles is shared with the viewer intents. Each listing fills a new list and puts it
            // in place when done, so a list already handed on never changes, and it holds only
            // image paths.
            ArrayList<String> images = new ArrayList<String>();
            List<File> directoryListing = new ArrayList<File>();
            List<File> imagesListing = new ArrayList<File>();

            File[] listFiles = mFolder.listFiles(filter);
            // An unreadable or empty folder returns an empty, non-null list, so onPostExecute
            // clears the grid and shows the empty label instead of the error toast.
            if (listFiles == null || listFiles.length < 1) {
                isEmpty = true;
                onlyFiles = images;
                return directoryListing;
            } else {
                isEmpty = false;
            }

            for (int i = 0; i < listFiles.length; i++) {
                // A cancel returns null, and a cancelled task goes to onCancelled instead of
                // onPostExecute, so it never touches the grid.
                if (isCancelled()) {
                    return null;
                }
                if (listFiles[i].isDirectory()) {
                    directoryListing.add(listFiles[i]);
                } else {
                    imagesListing.add(listFiles[i]);
                }
            }

            // try sorting images
            String order = settingsManager.getOrder();

            // If a comparator throws, the error is logged and the lists are used as they stand, so
            // the grid still fills.
            try {
                if (order.contentEquals("DATE_ASC")) {
                    Collections.sort(directoryListing, new SortByFileDateAsc());
                    if (isCancelled()) {
                        return null;
                    }
                    Collections.sort(imagesListing, new SortByFileDateAsc());
                } else if (order.contentEquals("NAME_ASC")) {
                    Collections.sort(directoryListing, new SortByFileNameAsc());
                    if (isCancelled()) {
                        return null;
                    }
                    Collections.sort(imagesListing, new SortByFileNameAsc());
                } else if (order.contentEquals("DATE_DESC")) {
                    Collections.sort(directoryListing, new SortByFileDateDesc());
                    if (isCancelled()) {
                        return null;
                    }
                    Collections.sort(imagesListing, new SortByFileDateDesc());
                } else if (order.contentEquals("NAME_DESC")) {
                    Collections
                            .sort(directoryListing, new SortByFileNameDesc());
                    if (isCancelled()) {
                        return null;
                    }
                    Collections.sort(imagesListing, new SortByFileNameDesc());
                }
            } catch (IllegalArgumentException e) {
                Log.e("Sorting images", "Error sorting images from Gallery");
            }

            // add each file to local variable
            for (File f : imagesListing) {
                if (isCancelled()) {
                    // A cancel here returns null, and onlyFiles keeps the last full listing.
                    return null;
                }
                images.add(f.getAbsolutePath());
            }
            onlyFiles = images;

            // Directories come first in the result, then images, each group in its own sort order.
            directoryListing.addAll(imagesListing);
            return directoryListing;
        }

        @Override
        protected void onPostExecute(List<File> result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);

                // A null result only reaches here from a failed listing, so the error toast is
                // shown unless the task was cancelled.
                if (result != null) {
                    if (mAdapter != null) {
                        // Notify-on-change is off so each add does not redraw; one notify follows
                        // the whole refill.
                        mAdapter.setNotifyOnChange(false);
                        mAdapter.clear();
                        for (File f : result) {
                            mAdapter.add(f);
                        }
                        mAdapter.notifyDataSetChanged();
                        mGridView.setAdapter(mAdapter);
                        // When going back to a parent, the grid scrolls to the position saved when
                        // the child was opened. Otherwise it starts at the top. The selection is
                        // set after setAdapter, which resets it.
                        if (imBack) {
                            mGridView.setSelection(lastPosition);
                        } else {
                            mGridView.setSelection(0);
                        }
                        // Set by gifCreated: opens the viewer on the new GIF with this listing's
                        // onlyFiles, then clears the flag.
                        if (launchViewer) {
                            if (currentGif != null && !currentGif.isDirectory()) {
                                if (getActivity() != null) {
                                    Intent i = new Intent(getActivity(),
                                            ImageDetailsActivity.class);
                                    i.putStringArrayListExtra(
                                            "extra_image",
                                            onlyFiles);
                                    i.putExtra(
                                            "extra_image_pos",
                                            currentGif.getAbsolutePath());
                                    startActivity(i);
                                    launchViewer = false;
                                }
                            }

                        }
                    } else {
                        // The first listing creates the adapter around result itself. ArrayAdapter
                        // keeps that list rather than copying it, so later clear, add and remove
                        // calls change the same list getView reads through listFiles.
                        mAdapter = new ImageAdapter(getActivity(), result);
                        mGridView.setAdapter(mAdapter);
                        // Tries to size the cells at once; if the grid has no width yet, the
                        // columns stay zero and the layout listener sizes them later.
                        setColumnsAndHeight();
                    }
                    checkEmptyVisibility();

                } else {
                    if (!isCancelled()) {
                        Toast.makeText(getActivity(), R.string.error_loading_files,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

    }

    /**
     * Attached to each cell as its tag; file lets the click handlers find the cell's file from the
     * tapped view.
     */
    static class ViewHolder {
        TextView text;
        ImageView image;
        TextView count;

        File file;
    }

    /**
     * Binds files to grid cells. mItemHeight and mNumColumns stay zero until setColumnsAndHeight
     * has measured the grid, and zero columns is what the layout listener checks for.
     */
    class ImageAdapter extends ArrayAdapter<File> {
        private LayoutInflater inflater;
        private RelativeLayout.LayoutParams mImageViewLayoutParams;
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private List<File> listFiles;

        public ImageAdapter(Context context, List<File> objects) {
            super(context, R.layout.row, objects);
            this.inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            listFiles = objects;
            mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * Recycled cells reuse their ViewHolder, so each branch below must reset every view it
         * changes: badge, label text, visibility, colour, background and image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder viewHolder;
            File item = listFiles.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row, container, false);
                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.tv_row);
                viewHolder.image = (RecyclingImageView) convertView.findViewById(R.id.thumbnail);
                viewHolder.image.setLayoutParams(mImageViewLayoutParams);
                viewHolder.count = (TextView) convertView.findViewById(R.id.tv_contador);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Check the height matches our calculated column width
            if (viewHolder.image.getLayoutParams().height != mItemHeight) {
                viewHolder.image.setLayoutParams(mImageViewLayoutParams);
            }
            // The badge starts hidden and is shown only if this file is picked, with its index
            // plus one as the number.
            viewHolder.count.setVisibility(View.GONE);
            viewHolder.text.setText(item.getName());

            viewHolder.file = item;

            if (!item.isDirectory()) {
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Thumbnails load through ImageResizer, which shows the loading image until
                // decoding finishes.
                mImageResizer.loadImage(item.getAbsolutePath(), viewHolder.image, null);

                if (selectedImages.contains(viewHolder.file.getAbsolutePath())) {
                    viewHolder.count.setText(String.valueOf(selectedImages
                            .indexOf(viewHolder.file.getAbsolutePath()) + 1));
                    viewHolder.count.setVisibility(View.VISIBLE);
                }
                // GIFs show the label "GIF" centred over the thumbnail, in white on the GIF
                // background drawable.
                if (viewHolder.file.getName().toLowerCase(Locale.getDefault())
                        .endsWith("gif")) {
                    viewHolder.text.setText("GIF");
                    // A recycled cell of a still image arrives with its label hidden.
                    viewHolder.text.setVisibility(View.VISIBLE);
                    viewHolder.text.setTextColor(getResources().getColor(
                            android.R.color.white));
                    viewHolder.text
                            .setBackgroundResource(R.drawable.giftext_background);

                    // The centring rule is added to the label's existing layout params; folder
                    // cells install fresh params of their own.
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) viewHolder.text
                            .getLayoutParams();
                    rl.addRule(RelativeLayout.CENTER_IN_PARENT);

                } else {

                    // Non-GIF images hide the label. The GIF and folder branches make it visible
                    // again, because recycled cells may arrive hidden.
                    viewHolder.text.setVisibility(View.GONE);

                }

            } else {
                // Folders show their name in black at the bottom centre of the cell, with no label
                // background and an unscaled folder icon.
                viewHolder.text.setTextColor(getResources().getColor(
                        android.R.color.black));
                // setBackground exists only above API 15; older devices use the older
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    viewHolder.text.setBackground(null);
                } else {
                    viewHolder.text.setBackgroundDrawable(null);
                }

                RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                viewHolder.text.setLayoutParams(rl2);
                viewHolder.text.setVisibility(View.VISIBLE);
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.image.setImageResource(R.drawable.ic_grid_folder);
            }

            return convertView;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the
         * height can be set to match.
         */
        public void setItemHeight(int height) {
            // Returns early when nothing changed, so the repeated layout passes do not keep
            // redrawing the grid.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            // New params with the new height replace the old ones; getView applies them to any
            // cell whose height differs.
            mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight);
            // Thumbnails are decoded at the cell height, and notifyDataSetChanged rebinds the
            // visible cells at the new size.
            mImageResizer.setImageSize(height);
            notifyDataSetChanged();

        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        /**
         * Returns the adapter's backing list itself, not a copy.
         */
        public List<File> getFileList() {
            return listFiles;
        }

    }

    /**
     * Case-insensitive name order, Z to A, in the default locale; the sign of the ascending
     * comparison is flipped.
     */
    private static class SortByFileNameDesc implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return -f1
                    .getName()
                    .toLowerCase(Locale.getDefault())
                    .compareTo(
                            f2.getName().toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Case-insensitive name order, A to Z, in the default locale, so "b.png" sorts after "A.png".
     */
    private static class SortByFileNameAsc implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return f1.getName()
                    .toLowerCase(Locale.getDefault())
                    .compareTo(
                            f2.getName().toLowerCase(Locale.getDefault()));
        }
    }

    private static class SortByFileDateDesc implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // Returns -1 when f1 is newer, so Collections.sort places the file with the larger
            // lastModified value first. Equal timestamps return 0, and the stable sort keeps their
            // listing order.
            return f1.lastModified() > f2.lastModified() ? -1 : (f1
                    .lastModified() < f2.lastModified() ? 1 : 0);
        }
    }

    private static class SortByFileDateAsc implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            // Returns 1 when f1 is newer, so Collections.sort places the file with the smaller
            // lastModified value first. This is the reverse of the comparator above.
            return f1.lastModified() > f2.lastModified() ? 1 : (f1
                    .lastModified() < f2.lastModified() ? -1 : 0);
        }
    }
}
