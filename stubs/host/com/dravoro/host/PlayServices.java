// Stand-in for the Google Play services app of the device, which Robolectric can't run. The app keeps using the served
// play-services-maps and -location classes; only what Play services would do behind them stands in here:
// - maps: a renderer that draws nothing. SupportMapFragment gets a blank view and its map, markers and camera updates
//   are built as usual; the map keeps the markers added to it (markers()) so that a test can read them.
// - location: ShadowFusedLocationProviderClient answers the fused provider from Android's LocationManager, whose
//   position a test sets through Robolectric (ShadowLocationManager.simulateLocation).
package com.dravoro.host;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class PlayServices {
    private static final List<MarkerOptions> markers = new ArrayList<>();

    private PlayServices() {}

    /** Puts the blank maps renderer where the maps library looks for the one Play services would load. */
    public static void install() {
        markers.clear();
        try {
            Field creator = Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredField("zzcl");
            creator.setAccessible(true);
            creator.set(null, stub(com.google.android.gms.maps.internal.zze.class, (name, args) -> {
                switch (name) {
                    case "zzc": return mapFragment();
                    case "zze": return stub(ICameraUpdateFactoryDelegate.class, (n, a) -> ObjectWrapper.wrap(a));
                    case "zzf": return stub(com.google.android.gms.internal.maps.zze.class, (n, a) -> ObjectWrapper.wrap(a.length > 0 ? a[0] : n));
                    default: return null;
                }
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-maps changed: " + e, e);
        }
    }

    /** The markers the app has added to its maps, in order. */
    public static List<MarkerOptions> markers() { return new ArrayList<>(markers); }

    private static IMapFragmentDelegate mapFragment() {
        return stub(IMapFragmentDelegate.class, (name, args) -> {
            switch (name) {
                case "onCreateView":
                    return ObjectWrapper.wrap(new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0])).getContext()));
                case "getMapAsync":
                    zzap callback = (zzap) args[0];
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try { callback.zza(map()); } catch (Exception e) { throw new IllegalStateException(e); }
                    });
                    return null;
                default: return null;
            }
        });
    }

    /**
     * Each map call answers null, zero or false, where Play services returns real results such as
     * a camera position; all maps share one marker list, so clear() on any map empties it.
     */
    private static IGoogleMapDelegate map() {
        return stub(IGoogleMapDelegate.class, (name, args) -> {
            if (name.equals("addMarker")) markers.add((MarkerOptions) args[0]);
            if (name.equals("clear")) markers.clear();
            return null;
        });
    }

    interface Answer { Object answer(String method, Object[] args); }

    /** An implementation of a renderer interface: each call is answered by the given function (primitives default to 0/false). */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(PlayServices.class.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName() + " (blank renderer)";
                }
            }
            Object r = answer.answer(m.getName(), args == null ? new Object[0] : args);
            if (r == null && m.getReturnType().isPrimitive()) {
                Class<?> t = m.getReturnType();
                return t == boolean.class ? Boolean.FALSE : t == void.class ? null : t == float.class ? 0f : t == double.class ? 0d : t == long.class ? 0L : 0;
            }
            return r;
        });
    }
}
