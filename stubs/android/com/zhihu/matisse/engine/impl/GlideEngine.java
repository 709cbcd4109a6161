// Stand-in for Matisse's Glide thumbnail engine: the system picker draws its own thumbnails, so
// this only names the engine the callers pass.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
