package space.cleaner.junk.cleaner;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * Keeps the application's name and package for code that has no context at hand, and starts the
 * analytics and the work scheduler before any screen.
 */
public class Application extends android.app.Application {
    /**
     * AppMetrica API key of the app: replace the placeholder with the key of your own app.
     */
    private static final String METRICA_API_KEY = "00000000-0000-0000-0000-000000000000";

    /**
     * Null until onCreate below has run; read them only after the application is created.
     */
    public static String appName;
    public static String packageName;

    @Override
    public void onCreate() {
        super.onCreate();
        appName = getString(R.string.app_name);
        packageName = getPackageName();

        // Code that uses WorkManager before this method ends fails, since it is initialized only
        // on the last line.
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(METRICA_API_KEY).build());
        // The library's own initializer is declared only in its manifest, which is not merged.
        WorkManager.initialize(this, new Configuration.Builder().build());
    }
}
