/*
 * Robolectric tests drive the app through AppHost. Each test starts a server on the listviews
 * resource folder, taps rows by their text, and then checks what the screen shows, which files
 * exist, values read back with UtilitiesClass.getDataFromGID, and fields of GlobalSettings. Pages
 * other than the home one are opened by calling p_ on the bottom controller of
 * MainActivity.viewStack, followed by host.settle(). Picker results go straight into
 * MainActivity.onActivityResult: request code 3 with a bitmap in the "data" extra, and request
 * code 2 with a content Uri. The find helper reaches views that have no text to tap.
 */
package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.minevel.DiskCache.DiskLruImageCache;
import com.minevel.Main.AppHost;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * List, favourites and form screens, started from the pages in src/test/resources/listviews: the
 * home page is a list whose rows add themselves to favourites, remove them, open the favourites and
 * form pages, or download files.
 */
@RunWith(RobolectricTestRunner.class)
public class ListViewControllerTest {

	/**
	 * Created by host.start before each test and stopped after it, so each test runs against its
	 * own server.
	 */
	private AppServer server;
	private AppHost host;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		server = host.start("src/test/resources/listviews");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * True when some view on the current screen carries the text; host.find returns null when none
	 * does, so absence checks use assertFalse(shows(...)).
	 */
	private boolean shows(String text) {
		return host.find(host.screen(), text) != null;
	}

	@Test
	public void listRowsRunTheirActionsAndFavouritesListWhatWasAdded() {
		assertTrue(host.text(), shows("Song") && shows("Add me to favourites") && shows("Favourites"));

		// Favourites is checked empty before any row is tapped, so the Song entry seen there later
		// can only come from the tap below.
		assertTrue(host.tap("Favourites"));
		assertTrue(host.text(), shows("Nothing here"));
		host.back();

		// The Song row's tap adds it and shows a confirmation message, which back closes before
		// Favourites is opened again.
		assertTrue(host.tap("Song"));
		assertTrue(host.text(), shows("Item added to favorites!"));
		host.back();

		assertTrue(host.tap("Favourites"));
		assertTrue(host.text(), shows("Song"));
		assertFalse(host.text(), shows("Nothing here"));
		host.back();

		// Removing it also lowers the other favourites of its item stored under key "x": one stored
		// with no key is not one of them.
		assertTrue(host.tap("Drop song"));
		assertTrue(host.tap("Favourites"));
		assertTrue(host.text(), shows("Nothing here"));
	}

	@Test
	public void barButtonsOfAFavouriteOrOfAFilledFormFieldStartToggled() {
		// Song is made a favourite and Ann is typed into the form before toggles.xml opens,
		// because its bar buttons start toggled only from those states.
		assertTrue(host.tap("Song"));
		host.back();
		assertTrue(host.tap("Form"));
		assertTrue(host.type("Ann"));
		host.back();
		MainActivity activity = (MainActivity) host.current();
		// Calling p_ on index 0 pushes toggles.xml as viewStack index 1, which the icon lookup
		// below relies on.
		activity.viewStack.get(0).p_(new ArrayList<String>(Arrays.asList("toggles.xml")));
		host.settle();

		// The favourite's star shows its alternate image; a tap runs its second action and shows
		// its first image.
		ImageView star = (ImageView) activity.viewStack.get(1).findViewById(android.R.id.icon);
		// Only the intrinsic width is compared, so the final assert holds only if the alternate
		// image is wider than the first one.
		int toggledWidth = star.getDrawable().getIntrinsicWidth();
		int[] at = new int[2];
		star.getLocationInWindow(at);
		// The touch goes one pixel inside the star's top-left corner in window coordinates, with
		// the same point for down and up, so it lands on the star itself.
		host.touch(at[0] + 1, at[1] + 1, at[0] + 1, at[1] + 1);
		assertTrue(host.text(), shows("Unstarred"));
		host.back();
		assertTrue(star.getDrawable().getIntrinsicWidth() < toggledWidth);

		// The button tied to the filled form field also starts toggled, so its tap runs the second
		// action and shows Unpicked.
		assertTrue(host.tap("Named"));
		assertTrue(host.text(), shows("Unpicked"));
	}

	@Test
	public void clearingFoldersEmptiesTheListedOneAndSkipsAMissingOne() throws Exception {
		// Storage is reported as mounted, and the file is made under getExternalFilesDir(null).
		// The page must list it as a.pdf before Clear is tapped, so the deletion checked at the
		// end is of a file the page saw.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File doc = new File(host.current().getExternalFilesDir(null), "docs/a.pdf");
		// mkdirs and createNewFile both return false when the path already exists, so this fails
		// if the file was left over.
		assertTrue(doc.getParentFile().mkdirs() && doc.createNewFile());
		MainActivity activity = (MainActivity) host.current();
		activity.viewStack.get(0).p_(new ArrayList<String>(Arrays.asList("downloads.xml")));
		host.settle();
		assertTrue(host.text(), shows("a.pdf"));

		assertTrue(host.tap("Clear"));
		assertFalse(doc.exists());
	}

	@Test
	public void formStoresTypedTextRefusesEmptyRequiredFieldAndStoresPickedImage() throws Exception {
		// A reset image row ("res") removes the image picked earlier, under the names MainActivity writes.
		File dir = new File(GlobalSettings.intFilesDir + "form-f1");
		dir.mkdirs();
		File old = new File(dir, "photo.jpg"), oldOriginal = new File(dir, "photo.jpg-original");
		assertTrue(old.createNewFile() && oldOriginal.createNewFile());

		assertTrue(host.text(), host.tap("Form"));
		// Opening the form alone is enough to remove both files, before anything is picked.
		assertFalse(old.exists() || oldOriginal.exists());
		MainActivity activity = (MainActivity) host.current();
		// The form is read from the top of viewStack after the tap has pushed it.
		FormViewController form = (FormViewController) activity.viewStack.get(activity.viewStack.size() - 1);
		// Reloaded, the form shows its header once.
		assertTrue(host.text(), host.tap("Reload"));
		// After Reload exactly one header must be present; a header added again on each load would
		// make this 2.
		assertEquals(1, ((ListView) form.childView).getHeaderViewsCount());

		// With the required name still empty, pv_ on next.xml brings up Name please, which back
		// then closes.
		form.pv_(new ArrayList<String>(Arrays.asList("next.xml")));
		host.settle();
		assertTrue(host.text(), shows("Name please"));
		host.back();

		// The field has no text to tap, so it is found as the first EditText under the decor view.
		EditText name = find(activity.getWindow().getDecorView(), EditText.class);
		assertEquals("Your name", String.valueOf(name.getHint()));
		name.setText("Ann");
		// Setting the text is enough for it to be stored under form f1 and key name, with no save
		// step in between.
		assertEquals("Ann", UtilitiesClass.getDataFromGID("f1", "name", ""));
		// With the name filled, navigation is allowed, the counterpart of the refusal above.
		assertTrue(form.shouldStartNavigation());

		assertTrue(host.tap("Photo"));
		assertNotNull(host.dialog());
		// The Photo tap opens a picker dialog and sets GlobalSettings.imagePickerAdapter with the
		// row's key; handling the result sets it back to null.
		assertEquals("photo", GlobalSettings.imagePickerAdapter.imagePickerSettings.get("key"));
		host.back();
		Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// The camera result is delivered directly, with request code 3 and an 8x8 bitmap.
		activity.onActivityResult(3, Activity.RESULT_OK, taken);
		host.settle();
		// old exists again because the new image is written as photo.jpg in form-f1, the path the
		// reset had cleared.
		assertTrue(old.exists());
		// The field stores &A-IMG& rather than the file's path.
		assertEquals("&A-IMG&", UtilitiesClass.getDataFromGID("f1", "photo", ""));
		assertNull(GlobalSettings.imagePickerAdapter);
		// An image view tagged "1" under imageProcessed appears once the picture is stored.
		assertNotNull(find(activity.getWindow().getDecorView(), ImageView.class, "1"));
	}

	@Test
	public void imageRowWithEditorStoresThePictureTheEditorReturns() throws Exception {
		MainActivity activity = (MainActivity) host.current();
		// This follows the same path as the form test, but the row here has an editor; the stored
		// file is form-f2/shot.jpg and the value is under f2 and key shot.
		activity.viewStack.get(0).p_(new ArrayList<String>(Arrays.asList("editform.xml")));
		host.settle();
		assertTrue(host.text(), host.tap("Shot"));
		host.back();
		Intent taken = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		activity.onActivityResult(3, Activity.RESULT_OK, taken);
		host.settle();
		assertTrue(new File(GlobalSettings.intFilesDir + "form-f2/shot.jpg").exists());
		assertEquals("&A-IMG&", UtilitiesClass.getDataFromGID("f2", "shot", ""));
	}

	@Test
	public void downloadWithNoStorageMountedEndsAndRunsItsFollowUpAction() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(host.tap("Download"));
		// the alert on the storage, then the follow-up action's; the progress dialog has gone
		for (Dialog dialog : host.dialogs()) assertFalse(dialog instanceof ProgressDialog);
		// Dialogs stack: the follow-up action's Downloads done is on top, and back reveals the
		// storage alert beneath it.
		assertTrue(host.text(), shows("Downloads done"));
		host.back();
		assertTrue(host.text(), shows("Couldn't mount your external storage!"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedImagesThatCannotBeReadStoreNothing() throws Exception {
		assertTrue(host.text(), host.tap("Form"));
		MainActivity activity = (MainActivity) host.current();

		// A document provider that the picker's query gets no answer from.
		assertTrue(host.tap("Photo"));
		host.back();
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.example/image/1")));
		host.settle();
		// The adapter is cleared even though nothing could be read.
		assertNull(GlobalSettings.imagePickerAdapter);

		// A gallery file that is no picture, for a row that resizes what it stores.
		final File broken = new File(GlobalSettings.intFilesDir, "broken.jpg");
		// The file holds plain text, so decoding it as a bitmap fails, with real decoding from the
		// NATIVE graphics mode.
		Files.write(broken.toPath(), "no picture".getBytes());
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(columns);
				// The row has exactly one value, so the picker's query must ask for one column;
				// MatrixCursor.addRow throws on a length mismatch.
				cursor.addRow(new Object[] { broken.getPath() });
				return cursor;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		assertTrue(host.tap("Photo"));
		host.back();
		activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		host.settle();
		// An empty value under photo means nothing was stored for the unreadable picture.
		assertEquals("", UtilitiesClass.getDataFromGID("f1", "photo", ""));
		assertNull(GlobalSettings.imagePickerAdapter);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rowImageFoundOnlyInTheDiskCacheShows() throws Exception {
		// Neither the assets nor the server have "cached.png": an earlier run left it in the disk cache.
		DiskLruImageCache.getInstance().put(DiskLruImageCache.convertToSHA("cached.png"), Files.readAllBytes(new File("src/main/assets/pinRed.png").toPath()));
		assertTrue(host.text(), host.tap("Picture"));
		MainActivity activity = (MainActivity) host.current();
		// R.id.image is looked up on the controller that the Picture tap pushed.
		ImageView image = (ImageView) activity.viewStack.get(activity.viewStack.size() - 1).findViewById(com.minevel.Dolphin.R.id.image);
		assertTrue(host.text(), image.getDrawable() instanceof BitmapDrawable);
		// A BitmapDrawable of positive width shows that the cached pinRed.png bytes were found
		// under convertToSHA("cached.png") and decoded.
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
	}

	/** The first view of the class under root (an image only when its tag imageProcessed is tag). */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> cls, String... tag) {
		// A view matches when it is an instance of cls and, if a tag is given, its imageProcessed
		// tag equals it. The root is tested before its children, so the first match in depth-first
		// pre-order is returned.
		if (cls.isInstance(root) && (tag.length == 0 || tag[0].equals(root.getTag(com.minevel.Dolphin.R.id.imageProcessed)))) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// The same tag array is passed down, and the first non-null result ends the
				// search.
				T found = find(((ViewGroup) root).getChildAt(i), cls, tag);
				if (found != null) return found;
			}
		}
		// Also reached for a non-ViewGroup root that fails the test.
		return null;
	}
}
