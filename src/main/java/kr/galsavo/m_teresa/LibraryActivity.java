/*
 * Shows a two-tab library screen: one tab browses the app's bundled "library" assets and the other
 * browses a folder on device storage under the session's library directory. Each location label's
 * view tag holds the current path for its tab, and the back buttons, folder creation, row binding
 * and downloads all read it. Tapping the download button on an asset file copies it into the
 * current local folder on a background task, then moves the local tab into that folder. Local rows
 * can be opened in a viewer, and each local row can be deleted after a confirmation dialog.
 */
package kr.galsavo.m_teresa;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import kr.galsavo.m_teresa.common.MyAppActivity;
import kr.galsavo.m_teresa.model.AssetFile;
import kr.galsavo.m_teresa.utils.StringUtil;

public class LibraryActivity extends MyAppActivity {

	private String TAG = this.getClass().getName();
	/**
	 * Library root on disk, always ending with a separator; set in onCreate from the session
	 * before any list is built.
	 */
	private String LOCAL_ROOT_PATH = null;
	/**
	 * Signed-in user's directory plus separator; it is stripped from local paths so the location
	 * label shows them relative to that directory.
	 */
	private String LOCAL_ROOT_PATH_FILTER = null;
	/**
	 * Top asset folder; at this level getAssetLibrary lists every entry, because the path itself
	 * contains "library".
	 */
	private String ASSET_ROOT_PATH = "library";

	private AssetLibraryAdapter mAssetLibraryAdapter;
	private Button mLocalBtnBack;
	private Button mAssetBtnBack;
	private LocalLibraryAdapter mLocalLibraryAdapter;
	/**
	 * The tags on these two labels, not their text, hold the current asset path and local path.
	 */
	private TextView mAssetLocation;
	private TextView mLocalLocation;

	@Override
	protected int getActivityViewID() {
		return R.layout.activity_library;
	}

	@Override
	protected Context getActivityContext() {
		return this;
	}

	@Override
	protected void patientSearch(String searchKey) {
		// open home activity
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("call", 2);
		if (!StringUtil.isEmpty(searchKey)) {
			intent.putExtra("patientsSearchKey", searchKey);
			Toast.makeText(this, this.getString(R.string.search_Patient) + ": " + searchKey, Toast.LENGTH_SHORT).show();
			this.startActivity(intent);
		}else{
			this.startActivity(intent);
		}
	}
	
	@Override
	protected void backPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both paths must be set before the lists below are built, because the adapters and
		// listeners read them.
		LOCAL_ROOT_PATH = getSession().getLibraryDirPath() + File.separator;
		LOCAL_ROOT_PATH_FILTER = getSession().getSignInUserDirPath() + File.separator;
		initLayout();

		TextView tvTitle = mToolbar.findViewById(R.id.toolbar_title);
		tvTitle.setText(R.string.library);

		// set color of actionbar
		int colorDesign = getResources().getColor(R.color.colorLibrary);
		ColorDrawable newColor = new ColorDrawable(colorDesign);
		getSupportActionBar().setBackgroundDrawable(newColor);

		// set up tabs
		TabHost host = findViewById(android.R.id.tabhost);
		host.setup();

		TabHost.TabSpec spec = host.newTabSpec(getString(R.string.basic));
		spec.setIndicator(getString(R.string.basic));
		spec.setContent(R.id.tab1);
		host.addTab(spec);

		spec = host.newTabSpec(getString(R.string.extended));
		spec.setIndicator(getString(R.string.extended));
		spec.setContent(R.id.tab2);
		host.addTab(spec);

		// "coming soon" web page
		WebView web = findViewById(R.id.webview_form_download);
		web.setWebChromeClient(new WebChromeClient());
		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("UTF-8");
		String data = "<div style=\"text-align:center; color:#9e9e9e;\"><h2>" + getString(R.string.coming_soon) + "</h2></div>";

		web.loadData(data, "text/html; charset=UTF-8", null);

		// asset library
		mAssetLocation = findViewById(R.id.asset_location_info);
		mAssetLocation.setText(getString(R.string.location) + " : ");
		mAssetLocation.setTag(ASSET_ROOT_PATH);
		// Lists the asset root with no parent object, so the entries are not attached to any
		// AssetFile.
		ArrayList<AssetFile> assetLibraryValues = getAssetLibrary(null, ASSET_ROOT_PATH);
		mAssetLibraryAdapter = new AssetLibraryAdapter(this, R.layout.view_download_file_row, assetLibraryValues);

		ListView lsvAssetLibrary = (ListView) findViewById(R.id.layout_asset_library);
		lsvAssetLibrary.setAdapter(mAssetLibraryAdapter);
		lsvAssetLibrary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row's tag is its AssetFile, set in AssetLibraryAdapter.getView.
				AssetFile clickedAsset = (AssetFile) view.getTag();

				if (clickedAsset.isDirectory()) {
					// The new location is "path/name", or just the name when the entry has no
					// path; e.g. path "library" and name "forms" give "library/forms".
					String uri = StringUtil.isEmpty(clickedAsset.getPath())?clickedAsset.getName():clickedAsset.getPath() + "/" + clickedAsset.getName();
					mAssetLocation.setText(getString(R.string.location) + " : " + uri);
					mAssetLocation.setTag(uri);

					ArrayList<AssetFile> clickedLibrary;
					if(StringUtil.isEmpty(clickedAsset.getName())){
						clickedLibrary = getAssetLibrary(null, ASSET_ROOT_PATH);
					}else{
						// Since a parent is passed, getAssetLibrary builds the listing path from
						// the parent's path and name and ignores the second argument; the children
						// are also added to the clicked entry's sub-file list.
						clickedLibrary = getAssetLibrary(clickedAsset, clickedAsset.getPath());
					}
					mAssetLibraryAdapter.refreshAssetAdapter(clickedLibrary);
				}
			}
		});
		// Listener for click on "go back" button
		mAssetBtnBack = findViewById(R.id.button_asset_location_back);
		mAssetBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View buttonView) {
				String currentLocation = mAssetLocation.getTag().toString();

				// Drops the last "/" segment, e.g. "library/forms" becomes "library"; a location
				// without "/" stays at the asset root.
				String parentPath = ASSET_ROOT_PATH;
				if(currentLocation.contains("/")){
					parentPath = currentLocation.substring(0, currentLocation.lastIndexOf("/"));
				}

				ArrayList<AssetFile> clickedLibrary = getAssetLibrary(null, parentPath);
				mAssetLibraryAdapter.refreshAssetAdapter(clickedLibrary);

				mAssetLocation.setText(getString(R.string.location) + " : " + parentPath);
				mAssetLocation.setTag(parentPath);
			}

		});

		mLocalLocation = findViewById(R.id.local_location_info);
		mLocalLocation.setText(getString(R.string.location) + " : " + ASSET_ROOT_PATH);
		mLocalLocation.setTag(LOCAL_ROOT_PATH);

		ArrayList<AssetFile> localLibraryValues = getLocalLibrary(LOCAL_ROOT_PATH);
		mLocalLibraryAdapter = new LocalLibraryAdapter(this, R.layout.view_local_file_row, localLibraryValues);

		ListView lsvLocalLibrary = (ListView) findViewById(R.id.layout_local_library);
		lsvLocalLibrary.setAdapter(mLocalLibraryAdapter);
		lsvLocalLibrary.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row tags are the File objects set in LocalLibraryAdapter.getView.
				File clickedFile = (File) view.getTag();

				if (clickedFile.isDirectory()) {
					mLocalLocation.setText(getString(R.string.location) + " : " + clickedFile.getPath().replace(LOCAL_ROOT_PATH_FILTER, ""));
					mLocalLocation.setTag(clickedFile.getPath());

					mLocalLibraryAdapter.refreshLocalAdapter(clickedFile.listFiles());
					// Rebinding the asset rows rechecks whether each asset file already exists in
					// the new local folder, which decides whether its download button is shown.
					mAssetLibraryAdapter.notifyDataSetChanged();
				} else if (clickedFile.isFile()) {

					String fileName = clickedFile.getName();
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);

					// The MIME type is chosen by the first matching substring, in the order txt,
					// png, pdf, xml; e.g. "a.txt.pdf" opens as text/plain.
					if (fileName.contains(".txt")) {
						intent.setDataAndType(Uri.fromFile(clickedFile), "text/plain");
					} else if (fileName.contains(".png")) {
						intent.setDataAndType(Uri.fromFile(clickedFile), "image/png");
					} else if (fileName.contains(".pdf")) {
						intent.setDataAndType(Uri.fromFile(clickedFile), "application/pdf");
					} else if (fileName.contains(".xml")) {
						intent.setDataAndType(Uri.fromFile(clickedFile), "text/xml");
					}
					// The viewer is not kept on the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// Raised when no installed app can handle the intent.
						Toast.makeText(LibraryActivity.this, getString(R.string.msg_error_open_viewer), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		mLocalBtnBack = findViewById(R.id.button_local_location_back);
		mLocalBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View buttonView) {
				String currentLocation = mLocalLocation.getTag().toString();
				// Goes up one level from the folder stored in the label's tag.
				File parent = new File(currentLocation).getParentFile();

				// Moves up only while the parent still contains the root path with its last two
				// characters removed; e.g. with root "/d/lib/" the parent "/d/lib" contains
				// "/d/li" and is accepted, while "/d" is not, so going back stops at the root.
				if (parent.getPath().contains(LOCAL_ROOT_PATH.substring(0, LOCAL_ROOT_PATH.length() - 2)) && parent.isDirectory()) {
					mLocalLibraryAdapter.refreshLocalAdapter(parent.listFiles());
					mLocalLocation.setText(getString(R.string.location) + " : " + parent.getPath().replace(LOCAL_ROOT_PATH_FILTER, ""));
					mLocalLocation.setTag(parent.getPath());
					mAssetLibraryAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Asks for a folder name in a dialog and creates it under the current local folder, then moves
	 * the local tab into it.
	 */
	public void createFolder(View view) {

		LinearLayout layout = new LinearLayout(this);
		TableRow.LayoutParams params = new TableRow.LayoutParams(0, 0, 1.0f);
		layout.setPadding(48, 48, 48, 48);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView locationTextView = new TextView(this);
		// The current folder is captured when the dialog opens, so navigation made while it is
		// shown does not change the target.
		final String dirPath = mLocalLocation.getTag().toString();
		locationTextView.setText(getString(R.string.location) + ": " + dirPath.replace(LOCAL_ROOT_PATH_FILTER, ""));
		final EditText folderName = new EditText(this);
		folderName.setHint(getString(R.string.folder_name));
		layout.addView(locationTextView);
		layout.addView(folderName);

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.new_folder))
				.setView(layout)
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name;
						// The root path already ends with a separator, so only deeper paths need
						// one added.
						if (dirPath.equals(LOCAL_ROOT_PATH)) {
							name = dirPath + folderName.getText().toString();
						} else {
							name = dirPath + File.separator + folderName.getText().toString();
						}

						File newFolder = new File(name);
						// An existing folder with that name is left alone and the view does not
						// change.
						if (!newFolder.isDirectory()) {
							newFolder.mkdirs();
							// Lists the new folder, which is empty right after creation.
							mLocalLibraryAdapter.refreshLocalAdapter(newFolder.listFiles());
							mLocalLocation.setText(getString(R.string.location) + " : " + name.replace(LOCAL_ROOT_PATH_FILTER, ""));
							mLocalLocation.setTag(name);
							mAssetLibraryAdapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.btn_cancel), null).show();
	}

	/**
	 * Builds one AssetFile per entry under an asset folder: the folder is given by parentDir (its
	 * path plus name) when that is non-null, otherwise by path. Entries are kept only if the
	 * folder path or the entry name contains "library".
	 */
	private ArrayList getAssetLibrary(AssetFile parentDir, String path) {
		ArrayList<AssetFile> assetForms = new ArrayList<>();

		String pathName = path;

		if(parentDir != null){
			if(StringUtil.isEmpty(parentDir.getPath())){
				pathName = parentDir.getName();
			} else{
				pathName = parentDir.getPath() + File.separator + parentDir.getName();
			}
		}

		AssetManager assetManager = getAssets();
		try {
			for (String fileName : assetManager.list(pathName)) {
				if (pathName.contains("library") || fileName.contains("library")) {
					String[] subFiles = assetManager.list(pathName + File.separator + fileName);

					AssetFile asset = new AssetFile();
					asset.setFromAsset(true);
					asset.setPath(pathName);
					asset.setName(fileName);
					// An entry with children is a folder whose size is its child count.
					if (subFiles.length > 0) {
						asset.setDirectory(true);
						asset.initSubFileArray();
						asset.setSize(subFiles.length);
					} else {
						int index = fileName.lastIndexOf(".");
						// An entry with no children and no "." in its name is still treated as an
						// empty folder.
						if (index < 0) {
							asset.setDirectory(true);
							asset.initSubFileArray();
						} else {
							asset.setDirectory(false);

							InputStream sizeStream;
							if(StringUtil.isEmpty(pathName)){
								sizeStream = assetManager.open(fileName);
							}else{
								sizeStream = assetManager.open(pathName + "/" + fileName);
							}
							try {
								// The byte count from available() is stored as the file size.
								asset.setSize(sizeStream.available());
							} finally {
								sizeStream.close();
							}
						}
					}
					if(parentDir != null){
						parentDir.addSubFile(asset);
					}
					assetForms.add(asset);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return assetForms;
	}

	/**
	 * Returns the direct children of a local folder, or an empty list when the path is not a
	 * directory.
	 */
	private ArrayList getLocalLibrary(String path) {

		ArrayList<File> myForms = new ArrayList<File>();
		File dir = new File(path);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();

			for (File file : files) {
				myForms.add(file);
			}
		}
		return myForms;
	}

	/**
	 * Binds local files and folders to rows and deletes them; items is the same list given to
	 * ArrayAdapter, so changing it and notifying refreshes the list.
	 */
	private class LocalLibraryAdapter extends ArrayAdapter {

		private int layoutId;
		private ArrayList<File> items;

		public LocalLibraryAdapter(Context context, int textViewResourceId, ArrayList objects) {
			super(context, textViewResourceId, objects);

			layoutId = textViewResourceId;
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final File file = items.get(position);
			File parentFile = file.getParentFile();

			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Recycles the row view; because of this every button's visibility is reset before it
			// is decided again.
			if (v == null) {
				v = vi.inflate(layoutId, null);
			}
			v.setTag(file);

			ImageView imageView = v.findViewById(R.id.image_icon_file);
			TextView textView = v.findViewById(R.id.text_file_name);
			TextView tvFileDate = v.findViewById(R.id.text_local_form_date);

			textView.setText(file.getName());

			Button btnDelete = v.findViewById(R.id.btn_delete);
			Button btnEdit = v.findViewById(R.id.btn_edit);
			btnEdit.setVisibility(View.GONE);
			Button btnShare = v.findViewById(R.id.btn_share);
			btnShare.setVisibility(View.GONE);

			if (file.isDirectory()) {
				imageView.setBackgroundResource(R.drawable.ic_folder);

				// A folder row shows its child count, e.g. 1,250 files with US grouping.
				tvFileDate.setText(NumberFormat.getInstance(Locale.US).format(file.list().length) + " " + getString(R.string.files));
			} else {

				// The edit button appears only for files directly inside a folder named "form";
				// share is always hidden.
				if(parentFile.isDirectory() && parentFile.getName().equals("form")) {
					btnEdit.setVisibility(View.VISIBLE);
				}

				imageView.setBackgroundResource(R.drawable.ic_default_form);
				tvFileDate.setText(NumberFormat.getInstance(Locale.US).format(file.length()) + " " + getString(R.string.bytes));
			}
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String msg;
					if (file.isDirectory()) {
						msg = String.format(getString(R.string.msg_delete_folder), file.getName());
					} else {
						msg = String.format(getString(R.string.msg_delete_file), file.getName());
					}
					// Deletion happens only after the user confirms.
					new AlertDialog.Builder(LibraryActivity.this).setMessage(msg)
							.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (file.isDirectory()) {
										deleteDirectory(file);
									} else {
										deleteLocalFile(file);
									}
								}
							})
							.setNegativeButton(getResources().getString(R.string.btn_cancel), null).show();
				}
			});

			return v;
		}

		/**
		 * Deletes children first, going into subfolders, so that each folder is empty when it is
		 * deleted.
		 */
		public void deleteDirectory(File path) {
			if (path.exists()) {
				File[] files = path.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							deleteDirectory(files[i]);
						} else {
							files[i].delete();
						}
					}
				}
			}
			// Only the top folder is in items; removing nested paths changes nothing.
			items.remove(path);
			path.delete();

			notifyDataSetChanged();
			// Asset rows are rebound so that download buttons reappear for files that were
			// removed.
			mAssetLibraryAdapter.notifyDataSetChanged();
		}

		public void deleteLocalFile(File file) {
			items.remove(file);
			file.delete();

			notifyDataSetChanged();
			mAssetLibraryAdapter.notifyDataSetChanged();
		}

		/**
		 * Replaces the contents in place instead of swapping the list, so the base adapter keeps
		 * seeing the same list.
		 */
		public void refreshLocalAdapter(File[] newItems) {
			items.clear();
			for (File file : newItems) {
				items.add(file);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Binds asset entries to rows and, for files not yet in the current local folder, offers a
	 * download with a progress bar.
	 */
	private class AssetLibraryAdapter extends ArrayAdapter {

		private int layoutId;
		private ArrayList<AssetFile> items;

		public AssetLibraryAdapter(Context context, int textViewResourceId, ArrayList<AssetFile> objects) {
			super(context, textViewResourceId, objects);

			layoutId = textViewResourceId;
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			AssetFile file = items.get(position);

			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (v == null) {
				v = vi.inflate(layoutId, null);
			}
			// The click listener on the list reads this tag.
			v.setTag(file);

			final ImageView imageView = v.findViewById(R.id.image_icon_file);
			final TextView tvFileSize = v.findViewById(R.id.text_file_size);
			final ProgressBar progressBar = v.findViewById(R.id.progressbar_file);
			final Button btnDownalod = v.findViewById(R.id.button_download);

			btnDownalod.setTag(file);
			// Reset for recycled views; they are made visible again below only for files that are
			// missing locally.
			progressBar.setVisibility(View.INVISIBLE);
			btnDownalod.setVisibility(View.INVISIBLE);
			btnDownalod.setBackgroundResource(R.drawable.ic_get_data);


			if (file.isDirectory()) {
				tvFileSize.setText(file.getSize() + " " + getString(R.string.files));
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_folder));
			} else {
				String size = NumberFormat.getNumberInstance(Locale.US).format(file.getSize());
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_form));
				tvFileSize.setText(size + " " + getString(R.string.bytes));


				// Checks the local folder currently open, so the same asset can show a button in
				// one folder and none in another.
				String localPath = mLocalLocation.getTag().toString();
				File localFile = new File(localPath + File.separator + file.getName());
				Boolean existLocal = false;
				if(localFile.exists() && localFile.isFile()){
					existLocal = true;
				}

				if(!existLocal) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(0);
					btnDownalod.setVisibility(View.VISIBLE);
					btnDownalod.setBackgroundResource(R.drawable.ic_get_data);

					btnDownalod.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String downloadPath = mLocalLocation.getTag().toString();
							final AssetFile downloadFile = (AssetFile) v.getTag();

							// The thread pool executor lets several downloads run at once; the
							// arguments are the local target path and the asset source path.
							new DownloadFileAsync(progressBar, (Button) v).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									downloadPath + File.separator + downloadFile.getName(),
									downloadFile.getPath() + File.separator + downloadFile.getName());
						}
					});
				}
			}
			TextView textView = v.findViewById(R.id.text_file_name);
			textView.setText(file.getName());

			return v;
		}

		/**
		 * Clears and refills the shared list in place, like refreshLocalAdapter.
		 */
		public void refreshAssetAdapter(ArrayList<AssetFile> newItems) {
			items.clear();
			for (AssetFile file : newItems) {
				items.add(file);
			}
			notifyDataSetChanged();
		}

		/**
		 * Copies one asset file to local storage, updating the given row's progress bar as it
		 * goes.
		 */
		private class DownloadFileAsync extends AsyncTask<String, String, File> {

			ProgressBar mProgressbar;
			Button mBtnDownload;

			public DownloadFileAsync(ProgressBar progressBar, Button downloadButton) {
				mProgressbar = progressBar;
				mBtnDownload = downloadButton;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			// params[0]: local target path, params[1]: asset source path
			@Override
			protected File doInBackground(String... params) {

				OutputStream output = null;
				InputStream input = null;
				String downLoadPath = params[0].toString();
				String sourcePath = params[1].toString();


				File file = new File(downLoadPath);
				try {
					if (!file.exists()) {
						// Creates only the immediate parent folder, which normally already exists.
						file.getParentFile().mkdir();
						file.createNewFile();
					}

					input = getAssets().open(sourcePath);
					output = new FileOutputStream(file);

					int count;
					int fileSize = input.available();
					int total = 0;
					byte[] buffer = new byte[1024];

					// Copies in 1 KB chunks; percent = total*100/size, e.g. a 4096-byte file
					// reports 25 after the first chunk and 100 at the end.
					while ((count = input.read(buffer)) > 0) {

						output.write(buffer, 0, count);
						total += count;
						publishProgress("progress", String.valueOf(total * 100 / fileSize));
					}

				} catch (IOException ex) {
					ex.printStackTrace();
					return null;
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException ex) {
							// ignored
						}

					}
					if (output != null) {
						try {
							output.close();
						} catch (IOException ex) {
							// ignored
						}
					}
				}
				return file;
			}

			@Override
			protected void onProgressUpdate(String... progress) {

				// Both the "progress" and "max" keys set the current progress value.
				if (progress[0].equals("progress"))
					mProgressbar.setProgress(Integer.parseInt(progress[1]));
				else if (progress[0].equals("max"))
					mProgressbar.setProgress(Integer.parseInt(progress[1]));
			}

			@Override
			protected void onPostExecute(File file) {

				// Rebinds the asset rows; after a successful copy the file now exists locally, so
				// its download button is hidden.
				notifyDataSetChanged();

				// download failed
				if (file == null) {
					return;
				}

				// On success, the local tab moves into the folder that received the file and lists
				// it.
				mLocalLocation.setText(getString(R.string.location) + " : " + file.getParent().replace(LOCAL_ROOT_PATH_FILTER, ""));
				mLocalLocation.setTag(file.getParent());
				mLocalLibraryAdapter.refreshLocalAdapter(file.getParentFile().listFiles());
			}
		}
	}
}
