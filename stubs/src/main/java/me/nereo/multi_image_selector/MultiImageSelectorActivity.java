// Stand-in for multi-image-selector (me.nereo.multi_image_selector): the picker screen, built in code. It lists the
// device's images (MediaStore, or a walk of external storage for .jpg/.jpeg/.png when MediaStore gives none) in a grid,
// optionally led by a camera cell. Single mode returns the tapped image at once; multi mode toggles up to the maximum
// and returns on "完成". The result is RESULT_OK with extra "select_result" = ArrayList<String> of absolute paths.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.nereo.multi_image_selector.utils.FileProvider7;

public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private static final int REQUEST_CAMERA = 100;
    private static final String KEY_TEMP_FILE = "key_temp_file";
    private static final String KEY_SELECTED = "key_selected";

    private final ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> resultList = new ArrayList<>();
    private int mode;
    private int maxCount;
    private boolean showCamera;
    private boolean loaded;
    private File tempFile;
    private BaseAdapter adapter;
    private Button submitButton;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        ArrayList<String> origin = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (savedInstanceState != null) {
            origin = savedInstanceState.getStringArrayList(KEY_SELECTED);
            tempFile = (File) savedInstanceState.getSerializable(KEY_TEMP_FILE);
        }
        if (mode == MODE_MULTI && origin != null) {
            resultList = new ArrayList<>(origin);
        }
        setContentView(buildLayout());
        updateSubmitButton();
        loadImages();
    }

    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF21282C);
        bar.setPadding(dp(12), 0, dp(12), 0);
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (mode == MODE_MULTI) {
            submitButton = new Button(this);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult(resultList);
                }
            });
            bar.addView(submitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        FrameLayout content = new FrameLayout(this);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(dp(2));
        grid.setVerticalSpacing(dp(2));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCellClick(position);
            }
        });
        emptyView = new TextView(this);
        emptyView.setText("正在加载…");
        emptyView.setTextColor(Color.LTGRAY);
        emptyView.setGravity(Gravity.CENTER);
        content.addView(grid);
        content.addView(emptyView);
        grid.setEmptyView(emptyView);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private void onCellClick(int position) {
        if (showCamera && position == 0) {
            openCamera();
            return;
        }
        String path = images.get(showCamera ? position - 1 : position);
        if (mode == MODE_SINGLE) {
            ArrayList<String> single = new ArrayList<>();
            single.add(path);
            finishWithResult(single);
            return;
        }
        if (resultList.contains(path)) {
            resultList.remove(path);
        } else if (resultList.size() >= maxCount) {
            Toast.makeText(this, "已经达到最高选择数量", Toast.LENGTH_SHORT).show();
            return;
        } else {
            resultList.add(path);
        }
        adapter.notifyDataSetChanged();
        updateSubmitButton();
    }

    private void updateSubmitButton() {
        if (submitButton == null) {
            return;
        }
        submitButton.setEnabled(!resultList.isEmpty());
        submitButton.setText(resultList.isEmpty() ? "完成"
                : "完成(" + resultList.size() + "/" + maxCount + ")");
    }

    private void finishWithResult(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有系统相机", Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getCacheDir();
        }
        dir.mkdirs();
        tempFile = new File(dir, "multi_image_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider7.getUriForFile(this, tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        FileProvider7.grantPermissions(this, intent, uri, true);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || tempFile == null) {
            return;
        }
        File photo = tempFile;
        tempFile = null;
        if (resultCode == RESULT_OK && photo.length() > 0) {
            ArrayList<String> paths = mode == MODE_MULTI ? new ArrayList<>(resultList) : new ArrayList<String>();
            paths.add(photo.getAbsolutePath());
            finishWithResult(paths);
        } else {
            photo.delete();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_SELECTED, resultList);
        outState.putSerializable(KEY_TEMP_FILE, tempFile);
    }

    private void loadImages() {
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> found = queryMediaStore(appContext);
                if (found.isEmpty()) {
                    found = walkExternalStorage();
                }
                final List<String> result = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        images.clear();
                        images.addAll(result);
                        loaded = true;
                        emptyView.setText("没有找到图片");
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, "multi-image-selector").start();
    }

    private static List<String> queryMediaStore(Context context) {
        List<String> paths = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media.MIME_TYPE + "=? OR " + MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] args = {"image/jpeg", "image/png"};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).length() > 0) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException e) {
            // No readable media index (e.g. permission denied): the caller walks the storage instead.
        }
        return paths;
    }

    private static List<String> walkExternalStorage() {
        List<File> files = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        ArrayDeque<File> dirs = new ArrayDeque<>();
        if (root != null && root.isDirectory()) {
            dirs.push(root);
        }
        while (!dirs.isEmpty()) {
            File dir = dirs.pop();
            File[] children = dir.listFiles();
            if (children == null || new File(dir, ".nomedia").exists()) {
                continue;
            }
            for (File child : children) {
                String name = child.getName().toLowerCase(Locale.US);
                if (name.startsWith(".")) {
                    continue;
                }
                if (child.isDirectory()) {
                    dirs.push(child);
                } else if ((name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                        && child.length() > 0) {
                    files.add(child);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<>(files.size());
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The grid stays empty (showing the empty view) until loading ends.
            return loaded ? images.size() + (showCamera ? 1 : 0) : 0;
        }

        @Override
        public Object getItem(int position) {
            return showCamera ? (position == 0 ? null : images.get(position - 1)) : images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return showCamera && position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                if (convertView != null) {
                    return convertView;
                }
                SquareFrame cell = new SquareFrame(MultiImageSelectorActivity.this);
                cell.setBackgroundColor(0xFF333333);
                TextView camera = new TextView(MultiImageSelectorActivity.this);
                camera.setText("拍摄照片");
                camera.setTextColor(Color.WHITE);
                camera.setGravity(Gravity.CENTER);
                cell.addView(camera, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return cell;
            }
            SquareFrame cell = (SquareFrame) convertView;
            if (cell == null) {
                cell = new SquareFrame(MultiImageSelectorActivity.this);
                cell.image = new ImageView(MultiImageSelectorActivity.this);
                cell.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(cell.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                if (mode == MODE_MULTI) {
                    cell.check = new TextView(MultiImageSelectorActivity.this);
                    cell.check.setGravity(Gravity.CENTER);
                    cell.check.setTextColor(Color.WHITE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(24), dp(24),
                            Gravity.TOP | Gravity.END);
                    lp.setMargins(dp(4), dp(4), dp(4), dp(4));
                    cell.addView(cell.check, lp);
                }
            }
            String path = (String) getItem(position);
            Glide.with(MultiImageSelectorActivity.this).load(new File(path)).into(cell.image);
            if (cell.check != null) {
                boolean selected = resultList.contains(path);
                cell.check.setText(selected ? "✓" : "");
                cell.check.setBackgroundColor(selected ? 0xFF3BB4F2 : 0x66000000);
                if (selected) {
                    cell.image.setColorFilter(0x77000000);
                } else {
                    cell.image.clearColorFilter();
                }
            }
            return cell;
        }
    }

    /** A grid cell as tall as it is wide. */
    private static class SquareFrame extends FrameLayout {
        ImageView image;
        TextView check;

        SquareFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
