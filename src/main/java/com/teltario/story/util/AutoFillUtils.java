/*
 * Groups gallery image paths into story pages and picks a layout code from each page's image
 * shapes, alongside helpers that map between media store IDs and file paths. autoFill queries the
 * images by path, sorted by date taken, and measures the time gaps between consecutive dated
 * shots. It cuts pages at gaps above the average, splits long runs with findPageCutPoint, and
 * breaks the trailing items at random into pages of two to four. Each page's width-to-height
 * ratios go to the private determineTemplate, whose code has the photo count as its hundreds
 * digit.
 */
package com.teltario.story.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.teltario.story.provider.StoryContentManager.ComponentModel;
import com.teltario.story.provider.StoryContentManager.PageModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AutoFillUtils {
	
	public static final String MEDIA_COLUMNS_WIDTH = "width"; 
	public static final String MEDIA_COLUMNS_HEIGHT = "height"; 
	/**
	 * Returned by the path-list convertPathToId when the query finds no row.
	 */
	public static final long[] NO_IDS = new long[]{-1};
	/**
	 * ID reported by the single-path convertPathToId when no row matches.
	 */
	public static final long NO_ID = -2;
	/**
	 * Pair of NO_ID and orientation 0, returned for a null or empty path.
	 */
	public static final long NO_ID_CASE[] = new long[]{NO_ID, 0};
	
	public enum PortraitOrLandscape { PORTRAIT, LANDSCAPE, UNKNOWN } 

	
	/**
	 * Returns pages in date order. Each PageModel takes a template code and the sublist of photo
	 * components between two cut points. A cut point value k means the page ends with component k.
	 */
	public static ArrayList<PageModel> autoFill(Context context, String[] pathArray){
		
		StringBuilder selection = new StringBuilder();
		ArrayList<PageModel> pList = new ArrayList<PageModel>();
		ArrayList<ComponentModel> cList = new ArrayList<ComponentModel>();
		ArrayList<Integer> cutPointList = new ArrayList<Integer>();
		ArrayList<Long> datetakenList = new ArrayList<Long>();
		ArrayList<Float> WHRatioList = new ArrayList<Float>();
		ArrayList<Long> intervalList = new ArrayList<Long>();
		// The running sum of millisecond gaps is a BigInteger, so adding many gaps cannot
		// overflow.
		BigInteger computeAverage = new BigInteger("0");
		double averageInterval = 0;
		
		for (int i = 0; i < pathArray.length; i++) {
        	selection.append(MediaStore.Images.ImageColumns.DATA);
        	selection.append("=?");
        	selection.append(" OR ");
        }
        if (selection.length() > 3) {
        	// Removes " OR" from the last term and leaves one trailing blank; e.g. two paths give
        	// "_data=? OR _data=? ".
        	selection.delete(selection.length() - 4, selection.length() - 1);
        }
        // No paths: return before querying, so no query runs with an empty selection.
        if (pathArray.length == 0) {
        	return pList;
        }

        
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaColumns.WIDTH,
				MediaColumns.HEIGHT,
				MediaColumns.DATA}, 
				selection.toString(), 
				pathArray,
				MediaStore.Images.ImageColumns.DATE_TAKEN);
		
		// images without a date taken are appended after the dated ones
		MatrixCursor mc = new MatrixCursor(new String []{MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaColumns.WIDTH,
				MediaColumns.HEIGHT,
				MediaColumns.DATA});
		if(c.moveToFirst()) { 
			while(!c.isAfterLast()){
				// A date taken of -1 marks an undated image. It is held back in mc, so it follows
				// all dated images and takes part in no gap.
				if(c.getLong(0) == -1) {
					mc.addRow(new Object[]{c.getLong(0),c.getInt(1),c.getInt(2),c.getString(3)});
				} else {
					cList.add(new ComponentModel(0, 0, c.getString(3), null, ComponentModel.TYPE_PHOTO, ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
					datetakenList.add(c.getLong(0));
				
					// Width over height; below 1 means taller than wide, which determineTemplate
					// uses to choose layouts.
					WHRatioList.add((float)c.getInt(1)/c.getInt(2));
				
				
					if(datetakenList.size() <= 1) {
				
					} else if(datetakenList.get(datetakenList.size()-1) == -1) {
				
					} else {
						// Gap k lies between dated components k and k+1, so intervalList has one
						// entry fewer than there are dated images.
						intervalList.add(datetakenList.get(datetakenList.size()-1)-datetakenList.get(datetakenList.size()-2));
						computeAverage = computeAverage.add(BigInteger.valueOf(intervalList.get(intervalList.size()-1)));
					}
				}
				c.moveToNext();
			} 
		}
		c.close();
		
		if(mc.moveToFirst()) { 
			while(!mc.isAfterLast()){
				cList.add(new ComponentModel(0, 0, mc.getString(3), null, ComponentModel.TYPE_PHOTO, ComponentModel.NO_TRANSLATE_X, ComponentModel.NO_TRANSLATE_Y, ComponentModel.NO_SCALE));
				datetakenList.add(mc.getLong(0));
			
				WHRatioList.add((float)mc.getInt(1)/mc.getInt(2));
				mc.moveToNext();
			}
		}
		mc.close();

		// BigInteger division truncates, so the average is whole; e.g. gaps 10, 10, 100, 10 sum to
		// 130 and average 32.
		if(intervalList.size() != 0)
			averageInterval = computeAverage.divide(BigInteger.valueOf(intervalList.size())).doubleValue();
		
		double averageIntervalCriterion = averageInterval;
		
		// A gap above the average becomes a cut at index i, unless it is gap 0 or directly follows
		// the previous cut. A run of five or more gaps since the last cut, or since the start, is
		// first split by findPageCutPoint. That way its cuts land before i and the list stays
		// ascending, which the sublist calls below rely on. Example: with gaps 10, 10, 100, 10
		// only i = 2 exceeds 32, giving a cut at 2, so the first page holds components 0 to 2.
		for(int i = 0; i < intervalList.size(); i++) {
			if(intervalList.get(i)>averageIntervalCriterion) {
				if(cutPointList.size() > 0) {
					if((i-cutPointList.get(cutPointList.size()-1)) > 1) {
						if((i-cutPointList.get(cutPointList.size()-1)) > 5){
							cutPointList.addAll(findPageCutPoint(cutPointList.get(cutPointList.size()-1)+1, new ArrayList<Long>(intervalList.subList(cutPointList.get(cutPointList.size()-1)+1, i))));
						}
						cutPointList.add(i);
					}
				} else {
					if(i > 0) {
						if(i>4){
							cutPointList.addAll(findPageCutPoint(0, new ArrayList<Long>(intervalList.subList(0, i))));
						}
						cutPointList.add(i);
					}
				}
			}
			
			// At the last gap, a tail of five or more gaps after the last cut (or the whole list,
			// when there is no cut) is split the same way.
			if(i==intervalList.size()-1) {
				if(cutPointList.size() > 0) {
					if((intervalList.size()-cutPointList.get(cutPointList.size()-1)) > 5){
						cutPointList.addAll(findPageCutPoint(cutPointList.get(cutPointList.size()-1)+1, new ArrayList<Long>(intervalList.subList(cutPointList.get(cutPointList.size()-1)+1, intervalList.size()))));
					}
				} else {
					if(intervalList.size() > 4) {
						cutPointList.addAll(findPageCutPoint(0, new ArrayList<Long>(intervalList)));
					}
				}
			}
		} 

		int startPoint = 0;
		if(intervalList.size() > 0) {
			// startPoint becomes the index of the first undated component, since the dated count
			// is gaps plus 1. If undated components exist, a cut after the last dated one keeps
			// them off the dated pages. With no gaps, startPoint stays 0 and every component is
			// open to random cuts.
			startPoint = intervalList.size() + 1;
			if(intervalList.size()<cList.size()-1){
				cutPointList.add(intervalList.size());
			}
		}
		
		
		// The condition simplifies to more than five components from startPoint on. Each round
		// cuts after 2 to 4 of them, so the last page gets at most five. Example: eight undated
		// photos, startPoint 0, and nextInt returning 1 give a cut at 2; five then remain and the
		// loop stops.
		while(cList.size()-2 - startPoint + 1 > 4) {
			Random rnd = new Random();    //randomize cut point
			int randomCutPoint = startPoint + rnd.nextInt(3) + 1;
			if(randomCutPoint == cList.size()-2) {
				if(randomCutPoint - 1 != cutPointList.get(cutPointList.size()-1)) {
					randomCutPoint -= 1;
				}
			}
			cutPointList.add(randomCutPoint);
			startPoint = randomCutPoint + 1;
		} 

		// Page i spans from just after cut i-1 (or from component 0) through cut i inclusive,
		// hence the +1 on each sublist end.
		for(int i = 0; i < cutPointList.size() ;i++) {
			
			if(i==0) {
				pList.add(new PageModel(determineTemplate(new ArrayList<Float>(WHRatioList.subList(0, cutPointList.get(i)+1))), new ArrayList<ComponentModel>(cList.subList(0, cutPointList.get(i)+1))));
			} else {
				pList.add(new PageModel(determineTemplate(new ArrayList<Float>(WHRatioList.subList(cutPointList.get(i-1)+1, cutPointList.get(i)+1))), new ArrayList<ComponentModel>(cList.subList(cutPointList.get(i-1)+1, cutPointList.get(i)+1))));
			}
		}
		
		// The last page takes everything after the final cut. With no cuts, all components form
		// one page; with no components, no page is added.
		if(cutPointList.size() > 0) {
            pList.add(new PageModel(determineTemplate(new ArrayList<Float>(WHRatioList.subList(cutPointList.get(cutPointList.size()-1)+1, cList.size()))), 
					new ArrayList<ComponentModel>(cList.subList(cutPointList.get(cutPointList.size()-1)+1, cList.size()))));
		} else if(cList.size() > 0){
			pList.add(new PageModel(determineTemplate(WHRatioList), cList));
		}
		
		return pList;

	}
	
	/**
	 * Splits a run of gaps into pages of two to five images while at least five gaps remain from
	 * the current start. It checks the gaps at offsets 1 to 4 from that start, cuts at the largest
	 * (the first wins ties) and restarts just after it. Offsets are shifted by pathStartPoint to
	 * index the full gap list. Example: gaps 5, 1, 9, 2, 3, 7 from start 0 check 1, 9, 2, 3 and
	 * cut at 2; start 3 then leaves too few gaps.
	 */
	private static ArrayList<Integer> findPageCutPoint(int pathStartPoint, ArrayList<Long> intervalList) {
		
		ArrayList<Integer> cutPointList = new ArrayList<Integer>();
		int startPoint = 0;
		
		while(startPoint+4 < intervalList.size()){
			long maximunInterval = -1;
			int maximumIntervalPoint = 0;

			for(int count=1; count<=4; count++) {
				if(intervalList.get(count+startPoint) > maximunInterval) {
					maximunInterval = intervalList.get(count+startPoint);
					maximumIntervalPoint = count+startPoint;
				}
			}
			// A cut at the run's final gap would leave one image before the next cut or the end,
			// so it moves back one.
			if(maximumIntervalPoint == intervalList.size()-1) {
				maximumIntervalPoint -= 1;
			}
			startPoint = maximumIntervalPoint + 1;
			cutPointList.add(maximumIntervalPoint + pathStartPoint);
		}
		return cutPointList;
	}
	
	/**
	 * Ratios below 1 (portrait) pick variants. Three photos give 304 only when the first is not
	 * portrait and the third is. Four give 402 when the first is not portrait but the second or
	 * third is, else 401. Five give 502 when the first two are not portrait and the fourth or
	 * fifth is, else 501. Sizes outside 1 to 6 give 0.
	 */
	private static int determineTemplate(ArrayList<Float> pList) {
		
			int templateType = 0;
			
			switch(pList.size()) {

			case 1:
				templateType = 101;
				break;
			case 2:
				templateType = 202;
				break;
			case 3:
				templateType = pList.get(0) < 1 ? 303 : (pList.get(2) < 1 ? 304 : 303);
				break;
			case 4:
				templateType = pList.get(0) < 1 ? 401 : (pList.get(1) < 1 ? 402 : (pList.get(2) < 1 ? 402 : (pList.get(3) < 1 ? 401 : 401)));
				break;
			case 5:
				templateType = pList.get(0) < 1 ? 501 : (pList.get(1) < 1 ? 501 : (pList.get(3) < 1 ? 502 : (pList.get(4) < 1 ? 502 : 501)));
				break;
			case 6:
				templateType = 602;
				break;
			}
		return templateType;
	}
	
	/**
	 * Looks up each component's image size by path and feeds the ratios to the list-based
	 * determineTemplate.
	 */
	public static int determineTemplate(Context context, ArrayList<ComponentModel> itemList) {
		
		ArrayList<Float> pList = new ArrayList<Float>();
		StringBuilder selection = new StringBuilder();
		String[] pathArray = new String[itemList.size()];
		Cursor c; 
		List<String> pathList;
		
		for (int i = 0; i < itemList.size(); i++) {
        	selection.append(MediaStore.Images.ImageColumns.DATA);
        	selection.append("=?");
        	selection.append(" OR ");
        	// Default ratio 1, which counts as not portrait, is kept for any path with no media
        	// store row.
        	pList.add((float)1);
        	pathArray[i] = itemList.get(i).getPath();
        }
        if (itemList.size() == 0) {
        	// An empty list skips the query and yields 0 from the switch.
        	return determineTemplate(pList);
        }
        if (selection.length() > 3) {
        	selection.delete(selection.length() - 4, selection.length() - 1);
        }

		c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				MediaColumns.WIDTH,
				MediaColumns.HEIGHT,
				MediaColumns.DATA}, 
				selection.toString(), 
				pathArray,
				null);
		
		if(c.moveToFirst()) {
			pathList = Arrays.asList(pathArray);
			while(!c.isAfterLast()) {

				// A path that occurs once updates its own slot directly. A repeated path sets
				// every slot that holds it, since indexOf alone would fill only the first.
				if(pathList.indexOf(c.getString(2)) == pathList.lastIndexOf(c.getString(2)))
					pList.set(pathList.indexOf(c.getString(2)), (float)c.getInt(0) / (float)c.getInt(1));
				else {
					// the same path is used more than once on the page
					for(int i=0; i<pList.size();i++) {
						if(c.getString(2).equals(pathArray[i])) {
							pList.set(i, (float)c.getInt(0) / (float)c.getInt(1));
						}
					}
				}
				c.moveToNext();
			}
		}
		c.close();
		
		return determineTemplate(pList);
	}
	
	/**
	 * Splits the paths in order, without any query, into pages of random size 2 to 5, redrawn per
	 * page, with size * 100 + 1 as template. Example: a draw of 3 closes a page on the third path
	 * with code 301. Leftover paths form a smaller last page coded the same way.
	 */
	public static ArrayList<PageModel> autoFillDemo(String[] paths){
		
		int random = new Random().nextInt(4) + 2;
		int itemNumber = 0;
		ArrayList<PageModel> pList = new ArrayList<PageModel>();
		ArrayList<ComponentModel> cList = new ArrayList<ComponentModel>();
		
		for(String p : paths) {
			itemNumber++;
			if(itemNumber < random) {
				cList.add(new ComponentModel(0, 0, p, "", 0, 0, 0, 0));
			} else if(itemNumber == random) {
				cList.add(new ComponentModel(0, 0, p, "", 0, 0, 0, 0));
				pList.add(new PageModel(cList.size() * 100 + 1, cList));
				cList = new ArrayList<ComponentModel>();
				random = new Random().nextInt(4) + 2;
				itemNumber = 0;
			}
		}
		
		if(cList.size() > 0) {
			pList.add(new PageModel(cList.size() * 100 + 1, cList));
		}
		
		return pList;
	}
	
	
	
	/**
	 * Returns the paths of matching rows in the order the provider yields them, since no sort
	 * order is given. Unknown ids are dropped, so the result can be shorter than ids.
	 */
	public static String[] convertIdToPath(Context context, long[] ids) {
		
		ArrayList<String> pList = new ArrayList<String>();
		StringBuilder selection = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			selection.append(MediaStore.Images.ImageColumns._ID);
        	selection.append("=?");
        	selection.append(" OR ");
        }
        if (selection.length() > 3) {
        	selection.delete(selection.length() - 4, selection.length() - 1);
        }
        
        String[] temps = new String[ids.length];
        for(int i = 0; i < ids.length; i++) {
        	temps[i] = String.valueOf(ids[i]);
        }
        // No ids: an empty result, without a query.
        if (ids.length == 0) {
        	return new String[0];
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				MediaStore.Images.ImageColumns.DATA},  
				selection.toString(), 
				temps,
				null);
		
        if(cursor.moveToFirst()) { 
			while(!cursor.isAfterLast()){
				pList.add(cursor.getString(0));
				cursor.moveToNext();
			}
        }
		cursor.close();
		
		String[] paths = new String[pList.size()];
        for(int i = 0; i < pList.size(); i++) {
        	paths[i] = pList.get(i);
        }
		
		return paths;
	}
	
	/**
	 * Returns the path of the last row matching this id, or null when none matches. The OR
	 * trimming leaves the single term "_id=? ".
	 */
	public static String convertIdToPath(Context context, long id) {
		
		String path = null;
		StringBuilder selection = new StringBuilder();

		selection.append(MediaStore.Images.ImageColumns._ID);
		selection.append("=?");
		selection.append(" OR ");

        if (selection.length() > 3) {
        	selection.delete(selection.length() - 4, selection.length() - 1);
        }
        
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				MediaStore.Images.ImageColumns.DATA},  
				selection.toString(), 
				new String[] {String.valueOf(id)},
				null);
		
        if(cursor.moveToFirst()) { 
			while(!cursor.isAfterLast()){
				path = cursor.getString(0);
				cursor.moveToNext();
			}
        }
		cursor.close();
		
        return path;
	}
	
	/**
	 * Returns the ids of rows whose path is in the list, in cursor order, or NO_IDS when none
	 * match. Missing paths are dropped, so positions need not line up with pathList.
	 */
	public static long[] convertPathToId(Context context, ArrayList<String> pathList) {
		
		long[] IDArray = NO_IDS;
		String[] temp = new String[pathList.size()];
		StringBuilder selection = new StringBuilder();
        
		for (int i = 0; i < pathList.size(); i++) {
        	selection.append(MediaStore.Images.ImageColumns.DATA);
        	selection.append("=?");
        	selection.append(" OR ");
        	temp[i] = pathList.get(i);
        }
		if (selection.length() > 3) {
        	selection.delete(selection.length() - 4, selection.length() - 1);
        }
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				MediaStore.Images.ImageColumns._ID}, 
				selection.toString(), 
				temp, 
				null);
		if(c.moveToFirst()) { 
			IDArray = new long[c.getCount()];
			for(int i=0; i<IDArray.length; i++) {
				if(c.moveToPosition(i)) {
					IDArray[i] = c.getLong(0);
				}
			}
		}
		c.close();
		
		return IDArray;
	}
	
	/**
	 * Returns {id, orientation} for the image at path, with orientation taken from the ORIENTATION
	 * column. An unmatched path gives {NO_ID, 0}; a null or empty path gets the shared NO_ID_CASE
	 * array itself.
	 */
	public static long[] convertPathToId(Context context, String path) {
		long orientation = 0;
		long id = NO_ID;
		if(path != null && !path.equals("")) {
			
			Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] {
					MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION}, 
					MediaStore.Images.Media.DATA + "=?", 
					new String[] { path }, 
					null);
			
			if(c.moveToFirst()) { 
					id = c.getLong(0);
					orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			}
			c.close();
			return new long[]{id, orientation};
		}
		return NO_ID_CASE;
	}
}
