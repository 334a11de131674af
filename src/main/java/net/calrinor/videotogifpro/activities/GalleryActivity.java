package net.calrinor.videotogifpro.activities;

/**
 * MainActivity held in portrait by the manifest, so it always has the single-pane layout. BaseActivity
 * starts it with the "gifpath" extra when a GIF is made where no gallery is shown, and its gallery
 * opens at that GIF's folder.
 */
public class GalleryActivity extends MainActivity {
}
