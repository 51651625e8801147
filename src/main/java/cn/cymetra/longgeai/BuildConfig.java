package cn.cymetra.longgeai;

public final class BuildConfig {

	public static final String APPLICATION_ID = "cn.cymetra.longgeai";

	public static final boolean DEBUG = false;

	public static final String BUILD_TYPE = "release";

	public static final int VERSION_CODE = 102;

	public static final String VERSION_NAME = "1.3.0";

	public static final String UTSVersion = "37444441324436";

	public static final String OAK = "YOUR_OAK";
}
