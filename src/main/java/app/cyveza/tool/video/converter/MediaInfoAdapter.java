/*
 * Lists the audio and video streams of one media file, as described by mobile-ffmpeg's
 * StreamInformation, with a separate row layout for each kind. setData keeps only streams whose
 * type is video or audio, so getItemViewType can treat anything that is not audio as video.
 * onCreateViewHolder builds the matching holder. onBindViewHolder fills each label with a fixed
 * prefix followed by the value, or with nothing after the prefix when the value is null.
 */
package app.cyveza.tool.video.converter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.StreamInformation;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

class MediaInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Filtered copy of the last list given to setData.
     */
    private List<StreamInformation> mDataset = new ArrayList<>();

    public MediaInfoAdapter() {
    }

    /**
     * Matching is case-insensitive, so Video and AUDIO both pass; other stream types, such as
     * subtitle or data streams, are dropped, and an empty input leaves an empty list.
     */
    public void setData(List<StreamInformation> dataset) {
        mDataset.clear();
        for (StreamInformation streamInformation : dataset) {
            if (streamInformation.getType().equalsIgnoreCase("video") ||
                    streamInformation.getType().equalsIgnoreCase("audio")) {
                mDataset.add(streamInformation);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Audio and video types get their own holders; any other type yields null.
        switch (viewType) {
            case TYPE_UNKNOWN:
                break;
            case TYPE_AUDIO:
                return createAudioInfoViewHolder(parent);
            case TYPE_VIDEO:
                return createVideoInfoViewHolder(parent);
            default:
                break;
        }
        return null;
    }

    /**
     * Inflates item_video_info and caches its codec, frame rate, bitrate and resolution labels on
     * the holder.
     */
    private RecyclerView.ViewHolder createVideoInfoViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_info, parent, false);
        VideoInfoViewHolder viewHolder = new VideoInfoViewHolder(view);
        viewHolder.tvCodec = view.findViewById(R.id.tv_codec);
        viewHolder.tvFps = view.findViewById(R.id.tv_fps);
        viewHolder.tvBit = view.findViewById(R.id.tv_bit);
        viewHolder.tvResolution = view.findViewById(R.id.tv_resolution);
        return viewHolder;
    }

    /**
     * Builds the audio row the same way from item_audio_info; the sample-rate label is the view
     * with id tv_hz.
     */
    private RecyclerView.ViewHolder createAudioInfoViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_info, parent, false);
        AudioInfoViewHolder viewHolder = new AudioInfoViewHolder(view);
        viewHolder.tvCodec = view.findViewById(R.id.tv_codec);
        viewHolder.tvSampleRate = view.findViewById(R.id.tv_hz);
        viewHolder.tvBit = view.findViewById(R.id.tv_bit);
        viewHolder.tvChannel = view.findViewById(R.id.tv_channel);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StreamInformation item = mDataset.get(position);
        // The holder's class decides which fields are shown. A null value prints as empty text
        // after its label, and bitrate gets a k suffix, so 128 shows as 128k.
        if (holder instanceof VideoInfoViewHolder) {
            ((VideoInfoViewHolder) holder).tvCodec.setText("编码: " + (item.getCodec() == null ? "" : item.getCodec()));
            ((VideoInfoViewHolder) holder).tvFps.setText("帧率: " + (item.getAverageFrameRate() == null ? "" : item.getAverageFrameRate()));
            ((VideoInfoViewHolder) holder).tvBit.setText("码率: " + (item.getBitrate() == null ? "" : item.getBitrate() + "k"));
            // Resolution needs both sides: with width 1920 and height 1080 the text ends in
            // 1920x1080, otherwise only the label is shown.
            if (item.getWidth() != null && item.getHeight() != null) {
                ((VideoInfoViewHolder) holder).tvResolution.setText(String.format("分辨率: %dx%d", item.getWidth(), item.getHeight()));
            } else {
                ((VideoInfoViewHolder) holder).tvResolution.setText("分辨率: ");
            }
        } else if (holder instanceof AudioInfoViewHolder) {
            ((AudioInfoViewHolder) holder).tvCodec.setText("编码: " + (item.getCodec() == null ? "" : item.getCodec()));
            ((AudioInfoViewHolder) holder).tvSampleRate.setText("采样率: " + (item.getSampleRate() == null ? "" : item.getSampleRate() + "hz"));
            ((AudioInfoViewHolder) holder).tvBit.setText("码率: " + (item.getBitrate() == null ? "" : item.getBitrate() + "k"));
            ((AudioInfoViewHolder) holder).tvChannel.setText("声道: " + (item.getChannelLayout() == null ? "" : item.getChannelLayout()));
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        StreamInformation item = mDataset.get(position);
        // Audio streams get TYPE_AUDIO; since setData admits only audio or video streams, every
        // other entry is video.
        if (item.getType().equalsIgnoreCase("audio")) return TYPE_AUDIO;
        return TYPE_VIDEO;
    }

    /**
     * View type ids shared by getItemViewType and onCreateViewHolder.
     */
    public static final int TYPE_VIDEO = 0x00;
    public static final int TYPE_AUDIO = 0x01;
    public static final int TYPE_UNKNOWN = 0x02;

    public static class VideoInfoViewHolder extends RecyclerView.ViewHolder {
        MaterialTextView tvCodec;
        MaterialTextView tvFps;
        MaterialTextView tvBit;
        MaterialTextView tvResolution;

        public VideoInfoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class AudioInfoViewHolder extends RecyclerView.ViewHolder {
        MaterialTextView tvCodec;
        MaterialTextView tvSampleRate;
        MaterialTextView tvBit;
        MaterialTextView tvChannel;

        public AudioInfoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
