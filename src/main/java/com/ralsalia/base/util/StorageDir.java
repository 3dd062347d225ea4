package com.ralsalia.base.util;

public enum StorageDir {
	// 根路径
	root,
	// 日志
	log,
	// 图片
	image,
	// 普通缓存
	cache,
	// 奔溃日志
	crash,
	// 新闻
	news,
	// 视频
	video;
	
	/**
	 * The index is the declaration position (root 0 … video 6), so reordering or inserting
	 * constants changes every stored index.
	 */
	public int getIndex() {
		return this.ordinal();
	}

}
