/*
 * Gives Glide's RequestOptions a subclass whose chained calls all return GlideRequestOptions, so a
 * chain keeps this type from start to end. Every override except clone forwards to a matching
 * public with* method, and that method calls the superclass version through super and casts the
 * result back. Calling through super rather than through the overridden name keeps an override
 * from looping back into itself. The casts hold only while the superclass returns this object or a
 * copy of it. For that reason clone is also overridden to return the subclass type.
 */
package com.cydelor.challenge.server.glide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * @desc: 配置和应用在 request 级别上的配置，如优先级，占位符，转化等。 GlideOption 下的配置
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable{

    /**
     * Merges another option set into this one via withOptions. The argument may be any
     * BaseRequestOptions subtype, but the result is still typed as this class.
     */
    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> other) {
        return withOptions(other);
    }

    /**
     * Once autoClone is set, Glide applies later changes to a copy rather than to this locked
     * object, so callers must keep the returned reference and not the original.
     */
    @Override
    public GlideRequestOptions autoClone() {
        return withAutoClone();
    }

    /**
     * The plain forms such as centerCrop mark the transformation as required. The optional* forms
     * further down let Glide skip resource types that have no matching transformation.
     */
    @Override
    public GlideRequestOptions centerCrop() {
        return withCenterCrop();
    }

    @Override
    public GlideRequestOptions centerInside() {
        return withCenterInside();
    }

    @Override
    public GlideRequestOptions circleCrop() {
        return withCircleCrop();
    }

    /**
     * The raw Class parameter comes from the overridden signature and is passed unchanged to
     * withDecodeType, which takes Class<?>.
     */
    @Override
    public GlideRequestOptions decode(Class resourceClass) {
        return withDecodeType(resourceClass);
    }

    @Override
    public GlideRequestOptions disallowHardwareConfig() {
        return withoutHardwareConfig();
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return withDiskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestOptions dontAnimate() {
        return withoutAnimation();
    }

    @Override
    public GlideRequestOptions dontTransform() {
        return withoutTransform();
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return withDownsample(strategy);
    }

    @Override
    public GlideRequestOptions encodeFormat(Bitmap.CompressFormat format) {
        return withEncodeFormat(format);
    }

    @Override
    public GlideRequestOptions encodeQuality(int quality) {
        return withEncodeQuality(quality);
    }

    /**
     * The error, fallback and placeholder settings each have an int-resource overload and a
     * Drawable overload. They map to separate with*Res and with*Drawable methods, so the chosen
     * overload is visible by name at the with* level.
     */
    @Override
    public GlideRequestOptions error(int resourceId) {
        return withErrorRes(resourceId);
    }

    @Override
    public GlideRequestOptions error(Drawable drawable) {
        return withErrorDrawable(drawable);
    }

    @Override
    public GlideRequestOptions fallback(int resourceId) {
        return withFallbackRes(resourceId);
    }

    @Override
    public GlideRequestOptions fallback(Drawable drawable) {
        return withFallbackDrawable(drawable);
    }

    @Override
    public GlideRequestOptions fitCenter() {
        return withFitCenter();
    }

    @Override
    public GlideRequestOptions format(DecodeFormat format) {
        return withDecodeFormat(format);
    }

    /**
     * Glide reads this value as a video frame time in microseconds, matching the frameTimeMicros
     * parameter of withFrame.
     */
    @Override
    public GlideRequestOptions frame(long value) {
        return withFrame(value);
    }

    /**
     * After lock, Glide rejects further changes to this instance unless autoClone is also set.
     */
    @Override
    public GlideRequestOptions lock() {
        return withLock();
    }

    @Override
    public GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return withOnlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return withOptionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return withOptionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return withOptionalCircleCrop();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return withOptionalFitCenter();
    }

    /**
     * The raw Transformation is handed to withOptionalTransform, whose parameter is
     * Transformation<Bitmap>, so the caller must pass a bitmap transformation here.
     */
    @Override
    public GlideRequestOptions optionalTransform(Transformation transformation) {
        return withOptionalTransform(transformation);
    }

    @Override
    public GlideRequestOptions optionalTransform(Class resourceClass, Transformation transformation) {
        return withOptionalTransformFor(resourceClass, transformation);
    }

    /**
     * Glide's single-argument override uses the one value as both target width and target height.
     */
    @Override
    public GlideRequestOptions override(int degrees) {
        return withOverrideDimension(degrees);
    }

    /**
     * Fixes the target size to width by height pixels instead of the size of the view the image
     * loads into.
     */
    @Override
    public GlideRequestOptions override(int width, int height) {
        return withOverrideSize(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return withPlaceholderRes(resourceId);
    }

    @Override
    public GlideRequestOptions placeholder(Drawable drawable) {
        return withPlaceholderDrawable(drawable);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return withPriority(priority);
    }

    /**
     * The raw Option and Object are passed to the generic withOption, so matching the value's type
     * to the option is left to the caller.
     */
    @Override
    public GlideRequestOptions set(Option option, Object value) {
        return withOption(option, value);
    }

    @Override
    public GlideRequestOptions signature(Key signature) {
        return withSignature(signature);
    }

    /**
     * Glide accepts multipliers from 0 to 1 and scales the target size by it. For example, 0.5 on
     * a 200x100 target loads at 100x50.
     */
    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return withSizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return withSkipMemoryCache(skip);
    }

    @Override
    public GlideRequestOptions theme(Resources.Theme theme) {
        return withTheme(theme);
    }

    /**
     * Glide applies this timeout, in milliseconds, to its HTTP loads.
     */
    @Override
    public GlideRequestOptions timeout(int value) {
        return withTimeout(value);
    }

    @Override
    public GlideRequestOptions transform(Transformation transformation) {
        return withTransform(transformation);
    }

    @Override
    public GlideRequestOptions transform(Class resourceClass, Transformation transformation) {
        return withTransformFor(resourceClass, transformation);
    }

    /**
     * The array form is forwarded to the varargs withTransforms, which hands it to the superclass
     * as one array.
     */
    @Override
    public GlideRequestOptions transform(Transformation[] transformations) {
        return withTransforms(transformations);
    }

    /**
     * Kept only to satisfy the deprecated superclass signature. It forwards to
     * withDeprecatedTransforms.
     */
    @Override
    @Deprecated
    public GlideRequestOptions transforms(Transformation[] transformations) {
        return withDeprecatedTransforms(transformations);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean useAnimationPool) {
        return withAnimationPool(useAnimationPool);
    }

    @Override
    public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean useUnlimitedSourceGeneratorsPool) {
        return withUnlimitedSourceGenerators(useUnlimitedSourceGeneratorsPool);
    }

    /**
     * From here on, the with* methods are the only code that calls the superclass, and each one
     * casts the superclass result back to GlideRequestOptions.
     */
    public GlideRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public GlideRequestOptions withUnlimitedSourceGenerators(boolean useUnlimitedSourceGeneratorsPool) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(useUnlimitedSourceGeneratorsPool);
    }

    public GlideRequestOptions withAnimationPool(boolean useAnimationPool) {
        return (GlideRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    public GlideRequestOptions withOnlyRetrieveFromCache(boolean onlyRetrieveFromCache){
        return (GlideRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    public GlideRequestOptions withDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    public GlideRequestOptions withPriority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    public GlideRequestOptions withPlaceholderDrawable(Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    public GlideRequestOptions withPlaceholderRes(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    public GlideRequestOptions withFallbackDrawable(Drawable drawable) {
        return (GlideRequestOptions) super.fallback(drawable);
    }

    public GlideRequestOptions withFallbackRes(int resourceId) {
        return (GlideRequestOptions) super.fallback(resourceId);
    }

    public GlideRequestOptions withErrorDrawable(Drawable drawable) {
        return (GlideRequestOptions) super.error(drawable);
    }

    public GlideRequestOptions withErrorRes(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    public GlideRequestOptions withTheme(Resources.Theme theme) {
        return (GlideRequestOptions) super.theme(theme);
    }

    public GlideRequestOptions withSkipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    public GlideRequestOptions withOverrideSize(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    public GlideRequestOptions withOverrideDimension(int degrees) {
        return (GlideRequestOptions) super.override(degrees);
    }

    public GlideRequestOptions withSignature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    /**
     * The covariant return type lets a copy keep chaining with* calls without a cast at the call
     * site.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * The type parameter Y ties the value to the option's declared type when this method is called
     * directly.
     */
    public <Y> GlideRequestOptions withOption(Option<Y> option, Y y) {
        return (GlideRequestOptions) super.set(option, y);
    }

    public GlideRequestOptions withDecodeType(Class<?> clazz) {
        return (GlideRequestOptions) super.decode(clazz);
    }

    public GlideRequestOptions withEncodeFormat(Bitmap.CompressFormat format) {
        return (GlideRequestOptions) super.encodeFormat(format);
    }

    public GlideRequestOptions withEncodeQuality(int quality) {
        return (GlideRequestOptions) super.encodeQuality(quality);
    }

    public GlideRequestOptions withFrame(long frameTimeMicros) {
        return (GlideRequestOptions) super.frame(frameTimeMicros);
    }

    public GlideRequestOptions withDecodeFormat(DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    public GlideRequestOptions withoutHardwareConfig() {
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    public GlideRequestOptions withDownsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    public GlideRequestOptions withTimeout(int value) {
        return (GlideRequestOptions) super.timeout(value);
    }

    public GlideRequestOptions withOptionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    public GlideRequestOptions withCenterCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    public GlideRequestOptions withOptionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    public GlideRequestOptions withFitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    public GlideRequestOptions withOptionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    public GlideRequestOptions withCenterInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    public GlideRequestOptions withOptionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    public GlideRequestOptions withCircleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    /**
     * The Bitmap-typed transform methods target bitmap resources. For other resource types, use
     * withTransformFor or withOptionalTransformFor with an explicit class.
     */
    public GlideRequestOptions withTransform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @SafeVarargs
    public final GlideRequestOptions withTransforms(Transformation<Bitmap>... transform) {
        return (GlideRequestOptions) super.transform(transform);
    }

    @Deprecated
    @SafeVarargs
    public final GlideRequestOptions withDeprecatedTransforms(Transformation<Bitmap>... transforms) {
        return (GlideRequestOptions) super.transforms(transforms);
    }

    public GlideRequestOptions withOptionalTransform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.optionalTransform(transformation);
    }

    public <Y> GlideRequestOptions withOptionalTransformFor(Class<Y> resourceClass, Transformation<Y> transformation) {
        return (GlideRequestOptions) super.optionalTransform(resourceClass, transformation);
    }

    public <Y> GlideRequestOptions withTransformFor(Class<Y> resourceClass, Transformation<Y> transformation) {
        return (GlideRequestOptions) super.transform(resourceClass, transformation);
    }

    /**
     * Clears any transformation so the image is used at its decoded shape.
     */
    public GlideRequestOptions withoutTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public GlideRequestOptions withoutAnimation() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    /**
     * Called by the apply override. Values set in the given options win over those already here.
     */
    public GlideRequestOptions withOptions(BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    public GlideRequestOptions withLock() {
        return (GlideRequestOptions) super.lock();
    }

    public GlideRequestOptions withAutoClone() {
        return (GlideRequestOptions) super.autoClone();
    }
}
