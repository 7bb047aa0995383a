/*
 * Declares the two requests DownloadModel picks by requestType: 1 fills the {path} template, any
 * other value passes a whole URL.
 */
package com.lanlatro.aipeilian.d.l;

import l.i0;

import o.b0.f_2;
import o.b0.s;
import o.b0.w;
import o.b0.y;
import o.d_2;

public interface DownloadApi {

    @f_2("{path}")
    d_2<i0> downloadByPath(@s("path") String path);

    @w
    @f_2
    d_2<i0> downloadStreaming(@y String url);
}
