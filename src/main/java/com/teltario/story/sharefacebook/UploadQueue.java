/*
 * Holds one upload job: the URIs to send, a caption per URI, a target path and a start id. The
 * constructor and setCaptionMap keep the caller's list and map objects, so changes on either side
 * show in both. startId stays -1 until setStartId is called.
 */
package com.teltario.story.sharefacebook;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UploadQueue{
	private  ArrayList<Uri> uploadUri = new ArrayList<Uri>();
	private  Map<Uri,String> captionMap = new HashMap<Uri,String>();
	private  String targetUploadPath;
	private  int startId;
	
	public UploadQueue(ArrayList<Uri> _uploadUri,HashMap<Uri,String> preview_caption_map){
		this.uploadUri=_uploadUri;
		this.captionMap=preview_caption_map;
		this.startId=-1;	
	}	
	
	public  void setTargetPath(String _targetUploadPath){
		this.targetUploadPath=_targetUploadPath;
	}
	
	public  void setStartId(int _startId){
		this.startId=_startId;
	}
	
	public  void putCaptionMap(Uri picPath,String caption){
		this.captionMap.put(picPath, caption);
	}
	public  void setCaptionMap(Map<Uri,String> _captionMap){
		this.captionMap=_captionMap;
	}
	
	public  ArrayList<Uri> getUploadMap(){
		return uploadUri;
	}
	
	public  Map<Uri,String> getCaptionMap(){
		return captionMap;
	}
	public  String getTargetUploadPath(){
		return targetUploadPath;
	}
	public  int getStartId(){
		return startId;
	}	
}
