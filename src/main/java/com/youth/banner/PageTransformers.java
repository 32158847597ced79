/*
 * Registry of ViewPager.PageTransformer implementation classes, with one public static field per
 * transformer type for callers that choose a page effect by reference. The fields hold Class
 * objects rather than instances, so no transformer is constructed here; a caller must create one
 * itself, and each creation gives a separate instance. None of the fields is final, so assigning
 * one changes it for every later reader in the process.
 */
package com.youth.banner;

import android.support.v4.view.ViewPager;

import com.youth.banner.transformer.AccordionTransformer;
import com.youth.banner.transformer.BackgroundToForegroundTransformer;
import com.youth.banner.transformer.CubeInTransformer;
import com.youth.banner.transformer.CubeOutTransformer;
import com.youth.banner.transformer.DefaultTransformer;
import com.youth.banner.transformer.DepthPageTransformer;
import com.youth.banner.transformer.FlipHorizontalTransformer;
import com.youth.banner.transformer.FlipVerticalTransformer;
import com.youth.banner.transformer.ForegroundToBackgroundTransformer;
import com.youth.banner.transformer.RotateDownTransformer;
import com.youth.banner.transformer.RotateUpTransformer;
import com.youth.banner.transformer.ScaleInOutTransformer;
import com.youth.banner.transformer.StackTransformer;
import com.youth.banner.transformer.TabletTransformer;
import com.youth.banner.transformer.ZoomInTransformer;
import com.youth.banner.transformer.ZoomOutSlideTransformer;
import com.youth.banner.transformer.ZoomOutTranformer;

public final class PageTransformers {
    /**
     * The generic bound accepts only PageTransformer subclasses, so assigning a wrong class fails
     * at compile time rather than when an instance is created.
     */
    public static Class<? extends ViewPager.PageTransformer> defaultTransformer = DefaultTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> accordionTransformer = AccordionTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> backgroundToForegroundTransformer = BackgroundToForegroundTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> foregroundToBackgroundTransformer = ForegroundToBackgroundTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> cubeInTransformer = CubeInTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> cubeOutTransformer = CubeOutTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> depthPageTransformer = DepthPageTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> flipHorizontalTransformer = FlipHorizontalTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> flipVerticalTransformer = FlipVerticalTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> rotateDownTransformer = RotateDownTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> rotateUpTransformer = RotateUpTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> scaleInOutTransformer = ScaleInOutTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> stackTransformer = StackTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> tabletTransformer = TabletTransformer.class;
    public static Class<? extends ViewPager.PageTransformer> zoomInTransformer = ZoomInTransformer.class;
    /**
     * The field and class names are spelled differently: zoomOutTransformer refers to
     * ZoomOutTranformer, so search for that class name when tracing it.
     */
    public static Class<? extends ViewPager.PageTransformer> zoomOutTransformer = ZoomOutTranformer.class;
    /**
     * Separate from zoomOutTransformer above; the two fields refer to different classes.
     */
    public static Class<? extends ViewPager.PageTransformer> zoomOutSlideTransformer = ZoomOutSlideTransformer.class;

}
