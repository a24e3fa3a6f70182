/*
 * Shows converted video files in a RecyclerView, newest first, each row with name, size,
 * modification time and a Glide thumbnail. setData copies the caller's list into mData, sorts it
 * and refreshes the view, and binding then reads rows from mData by position. Tapping a row opens
 * PlayerActivity for that file. The row's menu button opens a popup that can delete, rename, show
 * the path, show FFprobe media information or share the file. Delete and rename change the file on
 * disk first and update mData only when that succeeds, while getVideoContentUri maps a file to a
 * MediaStore video URI for sharing.
 */
package app.cyveza.tool.video.converter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.nbsp.materialfilepicker.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ConvertVideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ConvertVideoListAdapter.class.getSimpleName();

    /**
     * Backing list owned by the adapter: setData replaces its contents and the delete and rename
     * actions edit it in place, so its order must match the rows on screen.
     */
    private List<File> mData = new ArrayList<>();

    /**
     * Copies the given list rather than keeping it, so later changes to the caller's list do not
     * reach the adapter until setData is called again.
     */
    public void setData(List<File> data) {
        mData.clear();
        mData.addAll(data);
        Collections.sort(mData, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Subtracts o1 from o2 so larger timestamps sort first: if o1 was modified at 2000
                // and o2 at 1000, diff is -1000, compare returns -1, and o1 lands before o2.
                // Mapping the long difference to -1, 0 or 1 avoids casting it to an int.
                long diff = o2.lastModified() - o1.lastModified();
                if (diff < 0) return -1;
                if (diff == 0) return 0;
                return 1;
            }
        });
        // A full refresh, because sorting may have moved any row.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always answers TYPE_VIDEO, so the video branch is the one taken; any
        // other type would yield null.
        switch (viewType) {
            case TYPE_VIDEO:
                return createVideoInfoViewHolder(parent);
            default:
                break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final File file = mData.get(position);
        if (holder instanceof VideoInfoViewHolder) {
            final VideoInfoViewHolder videoHolder = (VideoInfoViewHolder) holder;
            // Only the file name is shown here, not the full path; appending an empty string turns
            // the value into text.
            videoHolder.tvPath.setText(file.getName() + "");
            videoHolder.tvSize.setText(FileUtils.getReadableFileSize(file.length()) + "");
            // Formats the last-modified time in milliseconds as local time, giving text such as
            // 2021/03/05 14:07:09; a new formatter is built on every bind.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String date = sDateFormat.format(file.lastModified());
            videoHolder.tvUpdateTime.setText(date + "");
            // Glide loads a thumbnail from the file into ivCover, cropped to fill it, and shows
            // ic_image_box until the image is ready.
            Glide.with(holder.itemView)
                    .load(file)
                    .centerCrop()
                    .placeholder(R.drawable.ic_image_box)
                    .into(videoHolder.ivCover);
            videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(videoHolder.itemView.getContext(), PlayerActivity.class);
                    intent.putExtra("path", Uri.fromFile(file).toString());
                    intent.putExtra("title", file.getName());
                    videoHolder.itemView.getContext().startActivity(intent);
                }
            });
            videoHolder.btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the tapped menu button and is built fresh from
                    // menu_converted_item on each tap.
                    final PopupMenu popupMenu = new PopupMenu(videoHolder.itemView.getContext(), v);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_converted_item, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Log.i(TAG, "onMenuItemClick");
                            switch (item.getItemId()) {
                                case R.id.menu_delete:
                                    MaterialAlertDialogBuilder deleteDialog = new MaterialAlertDialogBuilder(videoHolder.itemView.getContext());
                                    // Deletion asks for confirmation first; the negative button
                                    // has no listener, so it only closes the dialog.
                                    deleteDialog.setMessage("确认删除" + file.getName() + "吗？")
                                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String name = file.getName();
                                                    boolean delete = file.delete();
                                                    Toast.makeText(videoHolder.itemView.getContext(), name + (delete ? "删除成功" : "删除失败"), Toast.LENGTH_SHORT).show();
                                                    // mData loses the entry only if delete() returned
                                                    // true, so a file that could not be deleted stays
                                                    // listed; the toast reports either outcome.
                                                    if (delete) {
                                                        mData.remove(position);
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            })
                                            .setNegativeButton("取消", null)
                                            .show();
                                    break;
                                case R.id.menu_rename:
                                    View view = LayoutInflater.from(videoHolder.itemView.getContext()).inflate(R.layout.layout_rename, null);
                                    TextInputLayout inputLayout = view.findViewById(R.id.text_input_layout);
                                    // The extension is set aside and shown as helper text, so the
                                    // user types only the base name and the same extension is
                                    // reattached when the new path is built.
                                    final String ext = MainOneActivity.getFileNameExtension(file.getName());
                                    inputLayout.setHelperText("." + ext);
                                    new MaterialAlertDialogBuilder(videoHolder.itemView.getContext())
                                            .setTitle(file.getName())
                                            .setView(view)
                                            .setPositiveButton("修改", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AlertDialog alertDialog = (AlertDialog) dialog;
                                                    // Reads the typed name from the view with id
                                                    // android.R.id.text1, looked up in the dialog's own
                                                    // view tree.
                                                    TextView tvName = alertDialog.findViewById(android.R.id.text1);
                                                    String oriFileName = file.getName();
                                                    String inputName = tvName.getText() + "";
                                                    // Keeps the file in the same folder: for
                                                    // /storage/out/a.mp4 with input b, and ext mp4,
                                                    // newPath becomes /storage/out/b.mp4.
                                                    String newPath = file.getParent() + File.separator + inputName + "." + ext;
                                                    Log.i(TAG, "oriPath: " + file.getPath() + ", newPath: " + newPath);
                                                    boolean renameRes = file.renameTo(new File(newPath));
                                                    if (renameRes) {
                                                        // A File only holds a path, so after renaming, the
                                                        // old object still points at the old name; the entry
                                                        // is replaced with a File for the new path.
                                                        mData.set(position, new File(newPath));
                                                        notifyDataSetChanged();
                                                    }
                                                    Toast.makeText(videoHolder.itemView.getContext(), oriFileName + (renameRes ? "修改成功" : "修改失败"), Toast.LENGTH_SHORT).show();
                                                }
                                            }).setNegativeButton("取消", null).show();
                                    break;
                                case R.id.menu_media_path:
                                    // Shows the full path in a plain dialog; any exception is
                                    // printed instead of propagating out of the menu handler.
                                    try {
                                        new MaterialAlertDialogBuilder(videoHolder.itemView.getContext()).setMessage(file.getPath()).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.menu_media_info:
                                    try {
                                        // Runs FFprobe on the file and shows its raw output; any
                                        // failure, including a null result from
                                        // getMediaInformation, ends in the catch block and no
                                        // dialog appears.
                                        new MaterialAlertDialogBuilder(videoHolder.itemView.getContext()).setMessage(FFprobe.getMediaInformation(file.toString()).getRawInformation()).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.menu_media_share:
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.setType("video/*");
                                        intent.putExtra(Intent.EXTRA_STREAM, getVideoContentUri(videoHolder.itemView.getContext(), file));
                                        videoHolder.itemView.getContext().startActivity(Intent.createChooser(intent, "分享视频"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                            // Returns true for every item, marking the click as handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
        }
    }

    public static Uri getVideoContentUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ",
                new String[] { filePath }, null);
        // moveToFirst is false for an empty result, so only a matching row takes this branch, and
        // the cursor is closed before returning.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/video/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        }
        // Closes the cursor on the no-match path as well.
        if (cursor != null) {
            cursor.close();
        }
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, filePath);
            return context.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row layout, so every position reports TYPE_VIDEO.
        return TYPE_VIDEO;
    }

    /**
     * Inflates item_converted_video_info without attaching it, because RecyclerView attaches rows
     * itself. The child views are cached on the holder so binding does not look them up again.
     */
    private RecyclerView.ViewHolder createVideoInfoViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_converted_video_info, parent, false);
        VideoInfoViewHolder viewHolder = new VideoInfoViewHolder(view);
        viewHolder.tvPath = view.findViewById(R.id.tv_path);
        viewHolder.tvSize = view.findViewById(R.id.tv_size);
        viewHolder.tvUpdateTime = view.findViewById(R.id.tv_update_time);
        viewHolder.ivCover = view.findViewById(R.id.iv_cover);
        viewHolder.btnMenu = view.findViewById(R.id.btn_menu);
        return viewHolder;
    }

    /**
     * Holds a row's views; createVideoInfoViewHolder fills the fields once, when the holder is
     * created.
     */
    public static class VideoInfoViewHolder extends RecyclerView.ViewHolder {
        MaterialTextView tvPath;
        MaterialTextView tvSize;
        MaterialTextView tvUpdateTime;
        ImageView ivCover;
        ImageView btnMenu;

        public VideoInfoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * View type id returned by getItemViewType and matched in onCreateViewHolder.
     */
    public static final int TYPE_VIDEO = 0x00;
}
