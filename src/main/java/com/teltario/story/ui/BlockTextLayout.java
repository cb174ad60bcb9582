/*
 * Shows one text block of the story editor. The shared block layout holds an image child and a
 * text child, and this subclass shows only the text child. initLayout hides the image, tags the
 * text view with 2 and gives both children the base class listeners. saveBlockState and
 * restoreBlockState move the text and its gravity between the text view and a block descriptor.
 * Changing the corner radius also replaces the background with a dashed rounded outline.
 */
package com.teltario.story.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.view.View;

import com.teltario.story.HtmlEditText.fontSizeList;
import com.teltario.story.R;
import com.teltario.story.storyeditor.BlkDescWrapper;
import com.teltario.story.storyeditor.BlockBaseManager;
import com.teltario.story.util.Log;
import com.teltario.story.util.Utility;

public class BlockTextLayout extends BlockBaseLayout {

    private static final String TAG = "BlockTextLayout";

    /**
     * Block id kept as a decimal string, so an id of 7 is stored as "7".
     */
    private String mId;
    
    private static final String PARSER_SYMBOL = "//fotogether//user_name.example//";
    
    public BlockTextLayout(Context context, Handler delegator, int id) {
        super(context, delegator);
        mId = Integer.toString(id);
        @SuppressWarnings("unused")
        fontSizeList fsl = new fontSizeList(context); 
    }

    @Override
    public void initLayout(boolean isSaved) {
        final DraggableImageView img = (DraggableImageView)findViewById(R.id.img);
        final DraggableTextView text = (DraggableTextView)findViewById(R.id.text);

        img.setVisibility(View.GONE);
        img.setTag(null);
        img.setBlockEventListener(mEventListener);
        img.setInitial(true);

        text.setVisibility(View.VISIBLE);
        // DraggableTextView.onDragEvent only starts a drag from a view whose tag is 2, so this tag
        // must be set before any drag can begin.
        text.setTag(2);
        text.setBlockEventListener(mEventListener);
        text.setEditComponentListener(mEditCompListener);

        isSavedFile = isSaved;
    }

    @Override
    public void saveBlockState(BlockBaseManager.BlkDesc outBlkDesc) {
        Utility.checkNotNull(outBlkDesc);

        DraggableTextView textView = (DraggableTextView)findViewById(R.id.text);
        // The cast requires a text descriptor; any other BlkDesc subtype throws ClassCastException
        // here.
        final BlockBaseManager.BlkTxtDesc blkDesc = (BlockBaseManager.BlkTxtDesc)outBlkDesc;
        // toString keeps only the plain characters, so any spans on the text are not saved.
        blkDesc.description = textView.getText().toString();
        blkDesc.gravity = textView.getGravity();
    }

    @Override
    public int restoreBlockState(final BlockBaseManager.BlkDesc inBlkDesc, BlockBaseManager.RestoreStateListener listener) {
        Utility.checkNotNull(inBlkDesc);

        final BlkDescWrapper wrapper = new BlkDescWrapper(inBlkDesc);
        Log.d(TAG, "wrapper    getText() = %s", wrapper.getTextDescription());
        Log.d(TAG, "wrapper getGravity() = %d", wrapper.getGravity());
        
        DraggableTextView textView = (DraggableTextView)findViewById(R.id.text);
        // Re-tagging with 2 keeps a restored block draggable, as initLayout does.
        textView.setTag(2);
        textView.setText(wrapper.getTextDescription());
        textView.setGravity(wrapper.getGravity());
        
        return 0;
    }
    
    @Override
    public void restoreDefaultState(BlockBaseManager.BlkDesc inBlkDesc) {
    }

    @Override
    public final BlockBaseManager.BlockType getBlockType() {
        return BlockBaseManager.BlockType.TYPE_TXT;
    }

    @Override
    public void setCornerRadius(int radius) {
        super.setCornerRadius(radius);
        // Runs after the base class, so the dashed outline set here is the background that
        // remains.
        setBackgroundDrawable(getDottedBackground(radius));
    }
    
    public ShapeDrawable getDottedBackground(int cornerRadius){
        // RoundRectShape takes an x and a y radius for each of the four corners, hence eight equal
        // values; the null inner arguments give a shape with no cut-out.
        float outerR[] = new float[] {cornerRadius, cornerRadius, cornerRadius, 
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
   
        ShapeDrawable bg = new ShapeDrawable(
                new RoundRectShape(outerR, null, null));
   
        // Dashes are 20 px long with 20 px gaps and start 10 px into the pattern; with the STROKE
        // style only the 3 px outline is drawn.
        PathEffect pe = new DashPathEffect(new float[] { 20, 20 }, 10);
        bg.getPaint().setColor(Color.argb(0xFF, 189, 189, 189));
        bg.getPaint().setStyle(Paint.Style.STROKE);
        bg.getPaint().setPathEffect(pe);
        bg.getPaint().setStrokeWidth(3.0f);
        
        // The drawable's padding, applied on all four sides, insets the block's children by the
        // border dimension so they stay clear of the outline.
        int border = getResources().getDimensionPixelSize(R.dimen.bg_block_border);
        bg.setPadding(border, border, border, border);
        return bg;
    }
}
