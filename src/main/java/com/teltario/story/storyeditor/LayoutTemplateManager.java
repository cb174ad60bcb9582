/*
 * Reads layout templates from app assets named template_<id>.txt. The file holds
 * whitespace-separated tokens: template id, after-add id, a comma list of after-remove ids, entry
 * count, width and height, then five integers per entry. loadTemplate fills a LayoutTemplateDesc,
 * consulting a static LRU cache of soft references, and records the after-add id in a static
 * sparse map; initTemplateIdsAfterAdd fills that same map from template_after_add.txt and
 * getTemplateIdAfterAdd reads it. loadTemplateComponents parses a template and converts its blocks
 * to pixels, and the component overload falls back to it when stored components are invalid.
 */
package com.teltario.story.storyeditor;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.SparseArray;

import com.teltario.story.R;
import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.storyeditor.BlockBaseManager.BlkDesc;
import com.teltario.story.storyeditor.LayoutTemplateDesc.TemplateHeaderInfo;
import com.teltario.story.util.Log;
import com.teltario.story.util.TimeMeasure;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class LayoutTemplateManager {
    private static final String TAG = "LayoutTemplateManager";
    public static final int ID_TEMPLATE_ERR = 0;
    private static final int SIZE_CACHE_TEMPLATES = 5;
    /**
     * Holds at most five entries under LruCache's default one-per-entry sizing. Soft references
     * let the garbage collector clear a template, and a cleared reference is treated as a miss.
     */
    private static final LruCache<Integer, SoftReference<LayoutTemplateDesc>> mCacheTemplates = new LruCache<Integer, SoftReference<LayoutTemplateDesc>>(SIZE_CACHE_TEMPLATES);
    /**
     * Maps a template id to the template used after a block is added. It is static, so every
     * caller shares it and it outlives any single screen.
     */
    private static final SparseArray<Integer> mTemplateIdAfterAdd = new SparseArray<>();
    private static final Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    private static class TemplateLoader {
        private static final String TAG = TemplateLoader.class.getSimpleName();
        private InputStream inputStream = null;

        private Scanner createTemplateScanner(int templateId, Context context) {
            AssetManager assetManager = context.getAssets();

            inputStream = null;
            try {
                // The stream is kept in a field so that parseTemplateFile can close it after
                // parsing. An IOException is only printed and then reported as the
                // RuntimeException below, naming the id.
                inputStream = assetManager.open(getTemplateFileName(templateId));
            } catch (IOException e)  {
                e.printStackTrace();
            }

            if (inputStream == null) {
                throw new RuntimeException("Can't open template id: " + templateId);
            }
            return new Scanner(inputStream);
        }

        static Pattern getIntegerPattern() {
            return Pattern.compile("^\\d+$");
        }

        private void parseTemplateFile(LayoutTemplateDesc tempDesc, int templateId, Context context) {
            Scanner scanner = createTemplateScanner(templateId, context);

            if (scanner != null) {
                final Pattern integerPattern = getIntegerPattern();

                int template_id = getNextInt(scanner, integerPattern);
                int id_after_add = getNextInt(scanner, integerPattern);
                // The after-remove ids are one comma-separated token, so they are read as a string
                // rather than an integer.
                String after_remove = scanner.next();
                int block_counts = getNextInt(scanner, integerPattern);
                int all_sizeX = getNextInt(scanner, integerPattern);
                int all_sizeY = getNextInt(scanner, integerPattern);

                tempDesc.setTemplateId(template_id);
                // setBlocksCount must precede the addBlock calls in the loop, because it allocates
                // the array and resets the slot counters. For example, tokens 301 401 201,202 3 4
                // 6 declare template 301, after-add 401, after-remove {201,202}, three entries and
                // a size of 4 by 6.
                tempDesc.setBlocksCount(block_counts);
                tempDesc.setTemplateIdAfterAdd(id_after_add);
                tempDesc.setTemplateIdAfterRemove(parseRemovedTemplateId(after_remove));
                tempDesc.setTemplateSize(all_sizeX, all_sizeY);

                // Each entry is type, x, y, width and height. The loop stops early if tokens run
                // out, which leaves the remaining slots null.
                for (int i = 0; i < block_counts && scanner.hasNext(); ++i) {
                    int blk_type = getNextInt(scanner, integerPattern);
                    int posX = getNextInt(scanner, integerPattern);
                    int posY = getNextInt(scanner, integerPattern);
                    int sizeX = getNextInt(scanner, integerPattern);
                    int sizeY = getNextInt(scanner, integerPattern);
                    tempDesc.addBlock(BlockFactory.newBlock(posX, posY, sizeX, sizeY, blk_type));
                }
                scanner.close();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        public TemplateHeaderInfo parseTemplateHeader(int templateId, Context context) {
            TemplateHeaderInfo header = new TemplateHeaderInfo();
            Scanner scanner = createTemplateScanner(templateId, context);

            if (scanner != null) {
                final Pattern integerPattern = getIntegerPattern();
                // Only the first three tokens are read; the id token is skipped because the caller
                // already knows it.
                getNextInt(scanner, integerPattern); // template case id

                // load trivial info
                int id_after_add = getNextInt(scanner, integerPattern);
                String after_remove = scanner.next();

                header.mTemplateAfterAdd = id_after_add;
                header.mTemplateAfterRemove = parseRemovedTemplateId(after_remove);
                scanner.close();
            }

            return header;
        }

        private String getTemplateFileName(int templateId) {
            return "template_" + templateId + ".txt";
        }

        static int getNextInt(Scanner scanner, Pattern intPattern) {
            // Parses the next whitespace-delimited token, so a non-numeric token throws
            // NumberFormatException and a missing one throws NoSuchElementException.
            return Integer.valueOf(scanner.next());
        }

        private int[] parseRemovedTemplateId(String strIds) {
            int ret[] = null;
            // "201,202" becomes {201,202}. String.split returns at least one element for any
            // input, so a single id still gives a one-element array, and a non-numeric item throws
            // NumberFormatException.
            String[] ids = strIds.split(",");
            if (ids != null && ids.length > 0) {
                ret = new int[ids.length];
                for (int i = 0; i < ids.length; ++i) {
                    ret[i] = Integer.valueOf(ids[i]);
                }
            }
            return ret;
        }
    }

    public static void initTemplateIdsAfterAdd(Context context) {
        if (context != null) {
            AssetManager assetManager = context.getAssets();

            InputStream inputStream = null;
            Scanner scanner = null;
            try {
                // The file holds pairs of template id and after-add id. If it cannot be opened,
                // the scanner stays null, and the map is still cleared and left empty.
                inputStream = assetManager.open("template_after_add.txt");
                scanner = new Scanner(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }

            final Pattern integerPattern = TemplateLoader.getIntegerPattern();

            mTemplateIdAfterAdd.clear();
            Log.d(TAG, "[ initTemplateIdsAfterAdd()");
            TimeMeasure time = new TimeMeasure();
            // A file with an odd number of tokens makes the second read of the last pair throw.
            while (scanner != null && scanner.hasNext()) {
                int id = TemplateLoader.getNextInt(scanner, integerPattern);
                int idAfterAdd = TemplateLoader.getNextInt(scanner, integerPattern);
                mTemplateIdAfterAdd.put(id, idAfterAdd);
            }
            time.diffTime("initTemplateIdsAfterAdd()");

            if (scanner != null) {
                scanner.close();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static LayoutTemplateDesc loadTemplate(int templateId, Context context) {
        LayoutTemplateDesc nextTemplateDesc = new LayoutTemplateDesc();
        nextTemplateDesc.setTemplateId(templateId);

        SoftReference<LayoutTemplateDesc> cacheTemplate = mCacheTemplates.get(templateId);
        // On a hit, the object created above is discarded and the cached instance itself is
        // returned, so changes made by the caller also affect the cached copy.
        if (cacheTemplate != null && cacheTemplate.get() != null) {
            Log.i(TAG, "Cache hit! Load template from cache");
            nextTemplateDesc = cacheTemplate.get();
        } else {
            Log.i(TAG, "Cache miss");
            TemplateLoader loader = new TemplateLoader();
            loader.parseTemplateFile(nextTemplateDesc, templateId, context);
            // Overwrites any value for this id that initTemplateIdsAfterAdd loaded earlier.
            mTemplateIdAfterAdd.put(templateId, nextTemplateDesc.getTemplateIdAfterAdd());
        }

        return nextTemplateDesc;
    }

    public static BlkDesc[] loadTemplateComponents_Read(int templateId, Activity activity) {
        // Passes fromReadMode as false, so logging stays on and the block unit size is computed
        // with that flag.
        return loadTemplateComponents(templateId, activity, false);
    }

    protected static BlkDesc[] loadTemplateComponents(int templateId, Activity activity, boolean fromReadMode) {
        if (fromReadMode) {
            Log.setDisable();
        }

        // Always parses from the asset and never touches the cache.
        LayoutTemplateDesc nextTemplateDesc = new LayoutTemplateDesc();
        TemplateLoader loader = new TemplateLoader();
        loader.parseTemplateFile(nextTemplateDesc, templateId, activity);
        BlkDesc[] blockArray = nextTemplateDesc.getBlocks();
        // The list holds the same descriptor objects as blockArray, so any changes the calculator
        // makes to those objects show up in the returned array.
        ArrayList<BlkDesc> blockList = new ArrayList<BlkDesc>(Arrays.asList(blockArray));

        Point blockUnitSize = BlockSizeCalculator.getBlockUnitSize(
                activity,
                nextTemplateDesc.getTemplateSize().x,
                nextTemplateDesc.getTemplateSize().y,
                fromReadMode);
        int gapWidth = activity.getResources().getDimensionPixelSize(R.dimen.gap_width);
        BlockSizeCalculator.convertBlockUnitToPixel(blockList, blockUnitSize.x, blockUnitSize.y, gapWidth);

        // Logging is re-enabled before returning, whether or not it was disabled above.
        Log.setEnable();
        return blockArray;
    }

    protected static TemplateHeaderInfo loadTemplateHeader(int templateId, Context context) {
        TemplateLoader loader = new TemplateLoader();
        return loader.parseTemplateHeader(templateId, context);
    }

    public static void clearCache() {
        if (mCacheTemplates != null)
            mCacheTemplates.evictAll();
    }

    public static int getTemplateCategoryFromId(int currentId) {
        // Integer division of the id by 100: 301 gives 2, and 101 gives 0.
        return currentId / 100 - 1;
    }

    public static int getDefaultTemplateIdFromBlockCount(int count) {
        // A count of 3 gives 301, which getTemplateCategoryFromId maps back to category 2, one
        // less than the count.
        return count * 100 + 1;
    }

    public static ArrayList<ComponentModel> loadTemplateComponents_Read(int templateNumber, ArrayList<ComponentModel> pageComponents, Activity activity) {
        boolean valid = true;
        TimeMeasure time = new TimeMeasure();
        for (int i = 0; i < pageComponents.size(); ++i) {
            ComponentModel comp = pageComponents.get(i);
            // A single component with a non-positive size or a negative position rejects the whole
            // page. An empty list stays valid and is returned unchanged.
            if (comp.getWidth() <= 0 || comp.getHeight() <= 0) {
                valid = false;
                break;
            }
            ComponentInfoWrapper wrapper = new ComponentInfoWrapper(comp);
            if (wrapper.getPosX() < 0 || wrapper.getPosY() < 0) {
                valid = false;
                break;
            }
        }

        ArrayList<ComponentModel> arrayComponent;
        if (valid) {
            arrayComponent = pageComponents;
        } else {
            BlkDesc[] arrayBlk = LayoutTemplateManager.loadTemplateComponents_Read(
                    templateNumber, activity);
            arrayComponent = new ArrayList<ComponentModel>(arrayBlk.length);

            for (int i = 0; i < arrayBlk.length; ++i) {
                // Pairs each template block with the stored component at the same index, so
                // pageComponents must be at least as long as the template's block array.
                ComponentModel comp = BlockDbProxy.getComponentModelFromBlkDesc(arrayBlk[i], pageComponents.get(i));
                arrayComponent.add(comp);
            }
        }
        time.diffTime("loadTemplateComponents_Read()   valid: " + valid);

        return arrayComponent;
    }

    public static int getTemplateIdAfterAdd(int curTemplateId) {
        // The error id 0 short-circuits; any other id is looked up in the map filled by
        // initTemplateIdsAfterAdd and loadTemplate.
        if (curTemplateId == ID_TEMPLATE_ERR)
            return ID_TEMPLATE_ERR;
        else
            return mTemplateIdAfterAdd.get(curTemplateId);
    }
}
