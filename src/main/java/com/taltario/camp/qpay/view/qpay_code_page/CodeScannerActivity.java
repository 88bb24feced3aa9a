package com.taltario.camp.qpay.view.qpay_code_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.PointSummaryTotalModel;
import com.taltario.camp.qpay.data.ScanCodeModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedPreference;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_GetPointSummary;
import com.taltario.camp.qpay.view.MainActivity;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The screen has no scanning view of its own: it launches the capture activity at once, and each
 * outcome either opens another screen or shows a dialog, and all of them end this activity.
 */
public class CodeScannerActivity extends AppCompatActivity {
	private Context context;
	private UserData mUserData;
	private String mCompanyId;
	private String mCurrentUser;
	private SharedPreferences appSettings;

	Display display;

	private QProgressDialog mQProgressDialog;

	private TextView mTextViewUserName;
	private TextView mTextViewUserDept;
	private TextView vCommuting;
	private TextView vIdentity;
	private ViewPager mViewPager;
	private boolean isFormShortcut = false;

	/**
	 * Both flags come from the launching intent, are written to route data, are sent to the
	 * capture activity and are checked again when the scanned code type is handled.
	 */
	private boolean isTransfer = false;
	private boolean isGuest = false;
	/**
	 * Screen size used to size every error dialog; it is refilled from cached route data or from
	 * the default display before each dialog is built.
	 */
	int ScreenWidth =0;
	int ScreenHeight =0;

	TextView txt_setting_title_passcode;
	TextView txt_setting_title_fingerprint;
	TextView txt_setting_passcode;
	TextView txt_setting_fingerprint;
	Switch switch_setting_fingerprint;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new AppSharedSystemPreference(this);

		// Both extras default to false, so a plain launch scans in normal, non-guest payment mode.
		isTransfer = getIntent().getBooleanExtra("isTransfer",false);
		isGuest = getIntent().getBooleanExtra("isGuest",false);
		setUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_car_form, menu);
		MenuItem action_car_confirm = (MenuItem) menu.findItem(R.id.action_car_confirm);
		action_car_confirm.setTitle(R.string.txt_title_icon_code);
		// The confirm item gets the code-icon title and is hidden in transfer mode; the close item
		// is always hidden.
		action_car_confirm.setVisible(isTransfer? false : true);
		((MenuItem) menu.findItem(R.id.action_car_close)).setVisible(false);
		return true;
	}

	/**
	 * Divides by the display density, so 300 px on a density of 2.0 gives 150 dp.
	 */
	public static float dpFromPx(final Context context, final float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Inverse of dpFromPx: 16 dp on a density of 3.0 gives 48 px.
	 */
	public static float pxFromDp(final Context context, final float dp) {
    	return dp * context.getResources().getDisplayMetrics().density;
	}

	public void setUI() {
		AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
		String CompanyID = appSharedSystemPreference.getCompanyID();
		AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), CompanyID);
		// The flags go into route data as well as into the scan intent, so later screens can read
		// them without the intent.
		appSharedRouteData.setShowButton(isGuest);
		appSharedRouteData.setIsTransfer(isTransfer);

		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
		integrator.setPrompt("");
		integrator.setCameraId(0);
		integrator.setBeepEnabled(false);
		integrator.setBarcodeImageEnabled(false);
		// CustomCaptureActivity replaces the library's default scanner screen, with no beep, no
		// saved barcode image and the back camera (id 0).
		integrator.setCaptureActivity(CustomCaptureActivity.class);
		integrator.addExtra("isTransfer", isTransfer);
		// The guest flag is sent under the key "isGeust", while the transfer flag uses
		// "isTransfer".
		integrator.addExtra("isGeust", isGuest);
		integrator.initiateScan();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// A back arrow sets BACK_MYACCOUNTFRAGMENT as the result before going back, so the
				// caller can tell this exit from a finished scan.
				setResult(CommonFunction.BACK_MYACCOUNTFRAGMENT);
				onBackPressed();
				return true;
			case R.id.action_car_close:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String contents="";
		// ZXing returns null here for any request code other than its own, so the return from a
		// screen opened at 335 with code 0 ends in the else branch at 418.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
		String companyID = appSharedSystemPreference.getCompanyID();
		AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), companyID);
		if (scanResult != null) {
			// A null content means the user left the scanner, so the activity closes with no
			// dialog.
			if (scanResult.getContents() == null) {
				Log.e("Scan*******", "Cancelled scan");
				finish();
			} else {
				Log.e("Scan", "Scanned");
				try {
					// The flag 0 is Base64.DEFAULT; text that is not valid Base64 throws and falls
					// into the raw-text catch below.
					byte [] encrytedPwdBytes = android.util.Base64.decode(scanResult.getContents().getBytes("UTF-8"),0);
					byte[] pwdBytes = decryptAES("a21e7435026143ff".getBytes("UTF-8"),"a21e7435026143ffb69c96155b8130e2".getBytes("UTF-8"),encrytedPwdBytes);
					contents = new String(pwdBytes,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					// If UTF-8 were not supported, contents stays empty and is rejected by the
					// prefix check at 178.
					contents = "";
					e.printStackTrace();
				}catch (Exception e) {
					// Not an encrypted code: use the raw scanned text
					contents = scanResult.getContents();
				}
				// Uses the cached screen size when route data holds one; otherwise it reads the
				// default display and caches its size for later dialogs and screens.
				if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() > 0) {
					ScreenWidth = appSharedRouteData.getDisplayWidth();
					ScreenHeight = appSharedRouteData.getDisplayHeight();
				}
				else {
					display = getWindowManager().getDefaultDisplay();
					ScreenWidth = display.getWidth();
					ScreenHeight = display.getHeight();

					appSharedRouteData.setDisplayWidth(display.getWidth());
					appSharedRouteData.setDisplayHeight(display.getHeight());
				}

				if(!contents.contains("QPay://")){
					CommonFunction commonFunction = new CommonFunction();
					final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context,
						context.getString(R.string.qrcode_error));
					View btn_confirm = dialog.findViewById(R.id.btn_confirm);
					btn_confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					// The dialog is shown only while the activity is not finishing, since a
					// finishing activity can no longer show a window.
					if (!((Activity) context).isFinishing()) {
						dialog.show();
					}
					return;
				}
				contents = contents.replace("QPay://","");
				CommonFunction commonFunction = new CommonFunction();
				// A null or empty result from this decryption means the payload could not be read,
				// and the same error dialog is shown.
				contents = commonFunction.DecryptAES(contents);
				if(contents == null || contents.isEmpty()) {
					CommonFunction commonFunction2 = new CommonFunction();
					final Dialog dialog2 = commonFunction2.showProgressDialog(ScreenWidth, ScreenHeight, context,
						context.getString(R.string.qrcode_error));
					View btn_confirm2 = dialog2.findViewById(R.id.btn_confirm);
					btn_confirm2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					if (!((Activity) context).isFinishing()) {
						dialog2.show();
					}
					return;
				}
				final ScanCodeModel scanCodeModel = ScanCodeModel.fromJson(contents);
				// Text that is not a payment code gets the same error as a counter code.
				if(scanCodeModel == null || scanCodeModel.getQRCodeType() == null || scanCodeModel.getQRCodeType().equalsIgnoreCase("counter")) {
					CommonFunction commonFunction2 = new CommonFunction();
					final Dialog dialog2 = commonFunction2.showProgressDialog(ScreenWidth, ScreenHeight, context,
						context.getString(R.string.qrcode_error));
					View btn_confirm2 = dialog2.findViewById(R.id.btn_confirm);
					btn_confirm2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					if (!((Activity) context).isFinishing()) {
						dialog2.show();
					}
				}
				else if(scanCodeModel.getQRCodeType().equalsIgnoreCase("guest") && !isGuest) {
					// A guest code in normal mode switches the stored API address and key to the
					// guest service before MainActivity starts, so later requests go to that
					// service.
					AppSharedPreference appSharedPreference = new AppSharedPreference(this);
					appSharedPreference.setApiUrl(getString(R.string.qpay_api_url_guest));
					appSharedPreference.setApiKey(new CommonFunction().DecryptAES("Jxez9KotiH7bmhybJNwCiwe+u6CcHqomHCjlqFw4y9TFGKA0BQiCdFPNqMXWDMXW"));
					appSharedRouteData.setIsGuest(true);
					// Token and owner are built from the code's own fields; activity "A1" and
					// register "R9" give token "A1_R9" and owner "R9@A1".
					appSharedRouteData.setAuthToken(scanCodeModel.getActivityNO() + "_" + scanCodeModel.getRegisterID());
					appSharedRouteData.setOwnerID(scanCodeModel.getRegisterID() + "@"  + scanCodeModel.getActivityNO());
					Intent mainIntent = new Intent(this, MainActivity.class);
					mainIntent.putExtra("isAutoLogin", false);
					startActivity(mainIntent);
					finish();
				}
				else if(scanCodeModel.getQRCodeType().equalsIgnoreCase("6") && !isGuest) {
					CommonFunction commonFunction2 = new CommonFunction();
					final Dialog dialog2 = commonFunction2.showProgressDialog(ScreenWidth, ScreenHeight, context,
						context.getString(R.string.qrcode_error));
					View btn_confirm2 = dialog2.findViewById(R.id.btn_confirm);
					btn_confirm2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					if (!((Activity) context).isFinishing()) {
						dialog2.show();
					}
				}
				else if(scanCodeModel.getQRCodeType().equalsIgnoreCase("guest") && isGuest) {
					CommonFunction commonFunction2 = new CommonFunction();
					final Dialog dialog2 = commonFunction2.showProgressDialog(ScreenWidth, ScreenHeight, context,
						context.getString(R.string.qrcode_error));
					View btn_confirm2 = dialog2.findViewById(R.id.btn_confirm);
					btn_confirm2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					if (!((Activity) context).isFinishing()) {
						dialog2.show();
					}
				}
				else {
					// Reaches here for every type not handled above; the same JSON is also read as
					// a PayeeAccountModel, which is sent on only for type "5" codes.
					Gson gson2 = new Gson();
					final PayeeAccountModel payeeAccountModel = gson2.fromJson(contents, PayeeAccountModel.class);
					if(scanCodeModel != null) {
						// The point summary is requested for the counter named in the code, and
						// all handling happens in the callback below once the response arrives.
						API_Account_GetPointSummary api = new API_Account_GetPointSummary(context, scanCodeModel.getCounterID(), "Y", false);
						api.setCallBack(new API_Account_GetPointSummary.API_Account_GetPointSummaryCallBack() {
							@Override
							public void handleResponse(Context context, PointSummaryTotalModel pointSummaryTotalModel, final String errorMessage) {
								AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
								String companyID = appSharedSystemPreference.getCompanyID();
								AppSharedRouteData appSharedRouteData = new AppSharedRouteData(context.getApplicationContext(), companyID);

								if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() > 0) {
									ScreenWidth = appSharedRouteData.getDisplayWidth();
									ScreenHeight = appSharedRouteData.getDisplayHeight();
								}
								else {
									display = getWindowManager().getDefaultDisplay();
									ScreenWidth = display.getWidth();
									ScreenHeight = display.getHeight();

									appSharedRouteData.setDisplayWidth(display.getWidth());
									appSharedRouteData.setDisplayHeight(display.getHeight());
								}
								// A type "5" code is refused when the signed-in user's
								// AllowTransferPoint is "N", before the summary result is looked
								// at.
								if(scanCodeModel.getQRCodeType().equalsIgnoreCase("5") && appSharedRouteData.getUserDataModel().getAllowTransferPoint().equalsIgnoreCase("N")){
									CommonFunction commonFunction = new CommonFunction();
									final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context,
										getString(R.string.txt_cannot_transfer));
									View btn_confirm = dialog.findViewById(R.id.btn_confirm);
									btn_confirm.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											finish();
										}
									});
									if (!((Activity) context).isFinishing()) {
										dialog.show();
									}
								}
								else {
									// A non-null summary takes priority over any error message;
									// its balances and counter name are copied into the scanned
									// model before it is sent on.
									if(pointSummaryTotalModel != null) {
										scanCodeModel.setActivityBalance(pointSummaryTotalModel.getActivityBalance());
										scanCodeModel.setBalance(pointSummaryTotalModel.getBalance());
										scanCodeModel.setCounterName(pointSummaryTotalModel.getCounterName());
										scanCodeModel.setPointSummaryCollection(pointSummaryTotalModel.getPointSummaryCollection());
										// An amount of 0 means the code carries no price, so the
										// user enters one on CodeScanWithAmountActivity; for
										// example an amount of 150 goes to the confirm screen with
										// "amount" set to 150.
										Intent intent = new Intent(context, scanCodeModel.getAmount() == 0? CodeScanWithAmountActivity.class : CodeScanPaymentConfirmActivity.class);
										if(scanCodeModel.getAmount() != 0) intent.putExtra("amount", scanCodeModel.getAmount());
										intent.putExtra("balance", scanCodeModel.getBalance());
										intent.putExtra("activityBalance", scanCodeModel.getActivityBalance());
										intent.putExtra("store", scanCodeModel.getCounterName());
										intent.putExtra("store_desc", scanCodeModel.getDescription());
										intent.putExtra("store_validity_period", scanCodeModel.getExpireDate());
										intent.putExtra("counterID", scanCodeModel.getCounterID());
										intent.putExtra("referenceID", scanCodeModel.getReferenceID());
										intent.putExtra("orderNO", scanCodeModel.getOrderNO());
										intent.putExtra("sourceType", scanCodeModel.getSourceType());
										intent.putExtra("transactionID",scanCodeModel.getTransactionID());
										intent.putExtra("isTransfer",scanCodeModel.getQRCodeType().equalsIgnoreCase("5"));
										// Type "6" codes send their mobile device id under the
										// "sourceDeviceID" key; other types send the source device
										// id.
										intent.putExtra("sourceDeviceID",scanCodeModel.getQRCodeType().equalsIgnoreCase("6") ? scanCodeModel.getMobileDeviceID() : scanCodeModel.getSourceDeviceID());
										intent.putExtra("qrcodeType", scanCodeModel.getQRCodeType());
										if(scanCodeModel.getQRCodeType().equalsIgnoreCase("5")) {
											intent.putExtra("transferListModel", new Gson().toJson(payeeAccountModel));
										}
										// The screen opens with request code 0, and its return
										// lands in the else branch at 418, which closes this
										// activity.
										startActivityForResult(intent, 0);
									}
									else if(errorMessage != null && !errorMessage.isEmpty()){
										if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() > 0) {
											ScreenWidth = appSharedRouteData.getDisplayWidth();
											ScreenHeight = appSharedRouteData.getDisplayHeight();
										}
										else {
											display = getWindowManager().getDefaultDisplay();
											ScreenWidth = display.getWidth();
											ScreenHeight = display.getHeight();

											appSharedRouteData.setDisplayWidth(display.getWidth());
											appSharedRouteData.setDisplayHeight(display.getHeight());
										}

										CommonFunction commonFunction = new CommonFunction();
										final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context,
											errorMessage);
										View btn_confirm = dialog.findViewById(R.id.btn_confirm);
										btn_confirm.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
										});
										if (!((Activity) context).isFinishing()) {
											dialog.show();
										}
									}
									else {
										if(appSharedRouteData.getDisplayWidth() > 0 && appSharedRouteData.getDisplayWidth() > 0) {
											ScreenWidth = appSharedRouteData.getDisplayWidth();
											ScreenHeight = appSharedRouteData.getDisplayHeight();
										}
										else {
											display = getWindowManager().getDefaultDisplay();
											ScreenWidth = display.getWidth();
											ScreenHeight = display.getHeight();

											appSharedRouteData.setDisplayWidth(display.getWidth());
											appSharedRouteData.setDisplayHeight(display.getHeight());
										}

										CommonFunction commonFunction = new CommonFunction();
										final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context,
											context.getString(R.string.qrcode_error));
										View btn_confirm = dialog.findViewById(R.id.btn_confirm);
										btn_confirm.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
										});
										if (!((Activity) context).isFinishing()) {
											dialog.show();
										}
									}
								}
							}
						});
						// The API's own error display is turned off before posting, because the
						// callback above shows its own dialogs for every outcome.
						api.isShowErrorMessage(false);
						api.post();
					}
					else {
						CommonFunction commonFunction2 = new CommonFunction();
						final Dialog dialog = commonFunction2.showProgressDialog(ScreenWidth, ScreenHeight, context,
							context.getString(R.string.qrcode_error));
						View btn_confirm = dialog.findViewById(R.id.btn_confirm);
						btn_confirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
						if (!((Activity) context).isFinishing()) {
							dialog.show();
						}
					}
				}
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
			finish();
		}
	}

	/**
	 * Decrypts with AES in CBC mode and PKCS5 padding, using the key bytes as given; the IV must
	 * be 16 bytes and the key 16, 24 or 32 bytes.
	 */
	public static byte[] decryptAES(byte[] iv, byte[] seed, byte[] encrypted) {
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			SecretKeySpec keySpec = new SecretKeySpec(seed, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] decrypted = cipher.doFinal(encrypted);

			return decrypted;
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first, non-repeated back press returns false without calling super, so the base class
		// never handles it; repeated presses and other keys go to super.
		if (keyCode == event.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
