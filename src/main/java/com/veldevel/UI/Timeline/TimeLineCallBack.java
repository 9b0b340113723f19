/*
 * Receives the tile whose icon was tapped; the timeline fragment implements it.
 */
package com.veldevel.UI.Timeline;

public interface TimeLineCallBack
{
    void onSelected(TimeLineTile tile);
}
