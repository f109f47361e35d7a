/*
 * Shows one image program of the carousel in an ImageView. The picture is loaded through Glide
 * from the CDN base plus the program's path, with the shared main image options, and the program
 * is kept so callers can read it back.
 */
package com.mellenor.adplay.activity.carousel.holder;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mellenor.adplay.R;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.utils.GlideUtil;

/**
 * 图片的holder
 */
public class ImageViewHolder extends RecyclerView.ViewHolder{
    private ImageView imageView;
    private Program program;

    public ImageViewHolder(View itemView) {
        super(itemView);
        this.imageView = itemView.findViewById(R.id.rvImageView);
    }

    public void setImageScaleType(ImageView.ScaleType type){
        this.imageView.setScaleType(type);
    }

    /**
     * The program is stored before loading starts, so getProgram returns it even while the image
     * is still downloading.
     */
    public void load(Program program){
        this.program = program;
        RequestOptions options = GlideUtil.createMainImageOptions(this.imageView.getContext());
        Glide.with(this.imageView).load("http://cdn.media.example/" + program.getUrl()).apply(options).into(this.imageView);
    }

    public Program getProgram(){
        return this.program;
    }

    public ImageView getImageView() {
        return imageView;
    }


}
