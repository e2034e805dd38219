/*
 * Shows the credit balance of an email account together with buttons to buy credits and to open
 * call rates, plus notices when the user's home region cannot buy. newInstance passes the
 * account's AccountId as an argument. In onCreate, two view-less worker fragments are found or
 * added by tag; one fetches the balance and the other refreshes purchasable countries from the
 * remote source. Observers are attached in onStart and removed in onStop, and onResume starts both
 * fetches. The progress bar stays visible until the last fetch finishes, and each completion
 * reruns updateUI, which sets visibility from the home country and the login state.
 */
package com.lanrodex.bobsled.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;

public class BobsledAccountCreditSettingsFragment extends SherlockFragment {
    private static final String ARG_ACCOUNT_ID = "account_id";

    private AccountId mAccountId;
    private AccountManager mAccountManager;
    /**
     * Loaded once in onCreate. It is null when no ID was given, and then the balance views and the
     * buy button stay hidden in a purchasable region.
     */
    private EmailAccount mAccount;

    private Button mBuyCreditsButton;
    private Button mOpenCallRatesButton;
    private View mBalanceInfoView;
    private TextView mBalanceValueTextView;
    private TextView mInvalidRegionTextView;
    private TextView mNoRegionTextView;
    private ProgressBar mProgressBar;

    private static final String ASYNC_GET_BALANCE_FRAGMENT_TAG = "asyncGetBalanceFragmentTag";
    /**
     * Balance worker; it reports to an observer only between onStart and onStop.
     */
    private GetBalanceTaskFragment mGetBalanceTaskFragment;

    private static final String ASYNC_GET_PURCHASE_COUNTRIES_FRAGMENT_TAG = "asyncGetPurchaseCountriesFragmentTag";
    private GetPurchaseCountriesTaskFragment mGetPurchaseCountriesTaskFragment;

    public BobsledAccountCreditSettingsFragment() {
    }

    public static BobsledAccountCreditSettingsFragment newInstance(AccountId accountId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ACCOUNT_ID, accountId);

        BobsledAccountCreditSettingsFragment fragment = new BobsledAccountCreditSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is non-null only when the fragment is built through newInstance. The
        // stored account must be an EmailAccount, or the cast throws.
        mAccountId = (AccountId) getArguments().getSerializable(ARG_ACCOUNT_ID);
        mAccountManager = BobsledApp.getAccountManager();
        if (mAccountId != null) {
            mAccount = (EmailAccount) mAccountManager.getAccount(mAccountId);
        }

        // Each worker is looked up by tag first, so one already added to this FragmentManager is
        // reused instead of a second being added when the fragment is recreated.
        FragmentManager fm = getFragmentManager();
        mGetBalanceTaskFragment = (GetBalanceTaskFragment) fm.findFragmentByTag(ASYNC_GET_BALANCE_FRAGMENT_TAG);
        if (mGetBalanceTaskFragment == null) {
            mGetBalanceTaskFragment = new GetBalanceTaskFragment();
            fm.beginTransaction().add(mGetBalanceTaskFragment, ASYNC_GET_BALANCE_FRAGMENT_TAG).commit();
        }

        mGetPurchaseCountriesTaskFragment = (GetPurchaseCountriesTaskFragment) fm.findFragmentByTag(ASYNC_GET_PURCHASE_COUNTRIES_FRAGMENT_TAG);
        if (mGetPurchaseCountriesTaskFragment == null) {
            mGetPurchaseCountriesTaskFragment = new GetPurchaseCountriesTaskFragment();
            fm.beginTransaction().add(mGetPurchaseCountriesTaskFragment, ASYNC_GET_PURCHASE_COUNTRIES_FRAGMENT_TAG).commit();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bobsled_account_credit_settings_fragment, container, false);

        mBuyCreditsButton = (Button) view.findViewById(R.id.credits_buy_credits);
        mOpenCallRatesButton = (Button) view.findViewById(R.id.credits_open_call_rates);
        mBalanceInfoView = view.findViewById(R.id.balance_info);
        mBalanceValueTextView = (TextView) view.findViewById(R.id.balance_value);
        mInvalidRegionTextView = (TextView) view.findViewById(R.id.invalid_region_info);
        mNoRegionTextView = (TextView) view.findViewById(R.id.no_purchase_region_info);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        mBuyCreditsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BobsledApp.getAnalyticsReporter().reportBuyCreditsClicked(AnalyticsReportHelper.getAnalyticsUID());

                buyCredits();
            }
        });

        mOpenCallRatesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BobsledApp.getAnalyticsReporter().reportSeeCallRatesClicked(AnalyticsReportHelper.getAnalyticsUID());

                openCallRates();
            }
        });

        BobsledApp.getAnalyticsReporter().reportCreditDetailsOpen(AnalyticsReportHelper.getAnalyticsUID());

        // Fills the views from the cached account data before any fetch completes.
        updateUI();
        return view;
    }

    public void onStart() {
        super.onStart();

        // The observers are inner classes that change this fragment's views, so they are attached
        // only while the fragment is started and cleared again in onStop.
        mGetBalanceTaskFragment.setObserver(new GetBalanceTaskObserver());
        mGetPurchaseCountriesTaskFragment.setObserver(new GetPurchaseCountriesTaskObserver());
    }

    public void onStop() {
        mGetBalanceTaskFragment.setObserver(null);
        mGetPurchaseCountriesTaskFragment.setObserver(null);
        
        super.onStop();
    }

    public void onResume() {
        super.onResume();

        // Runs on every resume. The balance fetch is skipped when the account is missing or logged
        // out, but the country refresh always starts.
        refreshBalance();
        refreshPurchaseCountries();
    }

    private void updateAccountCreditSettings() {
        CountryInfo userHomeCountry = BobsledApp.getUserSettings().getUserHomeCountry();
        // Buying is blocked when no home country is set or the country does not allow purchase:
        // the buy button is hidden and the invalid-region notice is shown.
        if (userHomeCountry == null || userHomeCountry.allowsPurchase() == false) {
            mBuyCreditsButton.setVisibility(View.GONE);
            mInvalidRegionTextView.setVisibility(View.VISIBLE);

            PhoneAccount primaryPhoneAccount = mAccountManager.getPrimaryPhoneAccount();
            // The no-region notice needs a primary phone account whose country ID is null; with no
            // phone account at all it stays hidden.
            if (primaryPhoneAccount != null && primaryPhoneAccount.getCountryId() == null) {
                mNoRegionTextView.setVisibility(View.VISIBLE);
            } else {
                mNoRegionTextView.setVisibility(View.GONE);
            }

            // This branch leaves mBalanceInfoView's visibility as it was and only updates the
            // balance text.
            if (mAccount != null && mAccount.isLoggedIn()) {
                mBalanceValueTextView.setText(mAccount.getBalance());
            }
        } else {
            mInvalidRegionTextView.setVisibility(View.GONE);
            mNoRegionTextView.setVisibility(View.GONE);

            // In a purchasable region, the balance info, the balance value and the buy button are
            // shown together, and only for a logged-in account.
            if (mAccount != null && mAccount.isLoggedIn()) {
                mBalanceInfoView.setVisibility(View.VISIBLE);
                mBalanceValueTextView.setVisibility(View.VISIBLE);
                mBuyCreditsButton.setVisibility(View.VISIBLE);
            } else {
                mBalanceInfoView.setVisibility(View.GONE);
                mBalanceValueTextView.setVisibility(View.GONE);
                mBuyCreditsButton.setVisibility(View.GONE);
            }

            if (mAccount != null && mAccount.isLoggedIn()) {
                mBalanceValueTextView.setText(mAccount.getBalance());
            }
        }
    }

    private void refreshBalance() {
        if (mAccount != null && mAccount.isLoggedIn()) {
            EmailAuthCredentials credentials = new EmailAuthCredentials(mAccount.getEmail(), mAccount.getPassword());
            loadBalance(credentials);
        }
    }

    private void refreshPurchaseCountries() {
        loadPurchaseCountries();
    }

    private void loadPurchaseCountries() {
        // The spinner is shown even if the task is already running; the state check below only
        // prevents a second run from starting at the same time.
        setInProgressState(true);

        if (AsyncTaskFragment.State.Running != mGetPurchaseCountriesTaskFragment.getState() && AsyncTaskFragment.State.Cancelling != mGetPurchaseCountriesTaskFragment.getState()) {
            mGetPurchaseCountriesTaskFragment.start();
        }
    }

    private void loadBalance(AuthCredentials credentials) {
        setInProgressState(true);

        // Credentials are replaced only when a new run starts, so a fetch already running keeps
        // the credentials it began with.
        if (AsyncTaskFragment.State.Running != mGetBalanceTaskFragment.getState() && AsyncTaskFragment.State.Cancelling != mGetBalanceTaskFragment.getState()) {
            mGetBalanceTaskFragment.setCredentials(credentials);
            mGetBalanceTaskFragment.start();
        }
    }

    private void buyCredits() {
        // The target URL comes from a string resource and opens in whatever app handles
        // ACTION_VIEW for it.
        String BUY_CREDITS_URL = getResources().getString(R.string.auth_server_url_purchase);
        Uri webUri = Uri.parse(BUY_CREDITS_URL);
        startActivity(new Intent(Intent.ACTION_VIEW, webUri));
    }

    private void openCallRates() {
        String CALL_RATES_URL = getResources().getString(R.string.auth_server_url_rates);
        Uri webUri = Uri.parse(CALL_RATES_URL);
        startActivity(new Intent(Intent.ACTION_VIEW, webUri));
    }

    private void setInProgressState(boolean inProgress) {
        int visibility = inProgress ? View.VISIBLE : View.GONE;
        mProgressBar.setVisibility(visibility);
    }

    private void updateUI() {
        updateAccountCreditSettings();
    }

    public static class GetBalanceTaskFragment extends AsyncTaskFragment<String> {
        private AuthCredentials mCredentials;

        public void setCredentials(AuthCredentials credentials) {
            // Written here and read in doInBackground, both under the lock on this instance, so
            // the background run sees the latest credentials.
            synchronized (this) {
                mCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials() {
            return mCredentials;
        }

        protected String doInBackground() throws Exception {
            AuthCredentials credentials = null;

            synchronized (this) {
                credentials = mCredentials;
            }

            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            return authManager.getBalance(credentials);
        }
    }

    private class GetBalanceTaskObserver implements AsyncTaskFragment.AsyncObserver<String> {
        
        public void onOperationStarted(AsyncTaskFragment<String> fragment, boolean resent) {
            // Calls with resent set are ignored here and in every other callback of both
            // observers.
            if (!resent) {
                setInProgressState(true);
            }
        }

        public void onOperationCancelling(AsyncTaskFragment<String> fragment, boolean resent) {
            // NOP
        }

        public void onOperationCompleted(AsyncTaskFragment<String> fragment, boolean resent, AsyncTaskFragment.State state) {
            if (!resent) {
                // The spinner is hidden only if the country worker is neither running nor
                // cancelling, so it stays up until both tasks are done.
                if (AsyncTaskFragment.State.Running != mGetPurchaseCountriesTaskFragment.getState() &&
                        AsyncTaskFragment.State.Cancelling != mGetPurchaseCountriesTaskFragment.getState()) {
                    setInProgressState(false);
                }

                if (state == AsyncTaskFragment.State.Success || state == AsyncTaskFragment.State.Failed) {
                    // The account is looked up again by the email in the credentials this run
                    // used, then updated and saved through the manager. If it no longer exists,
                    // only the UI is refreshed. The cast holds because refreshBalance always
                    // passes EmailAuthCredentials.
                    GetBalanceTaskFragment f = (GetBalanceTaskFragment) fragment;
                    EmailAuthCredentials credentials = (EmailAuthCredentials) f.getCredentials();
                    AccountId accId = EmailAccount.newId(credentials.getEmail());
                    EmailAccount account = (EmailAccount) mAccountManager.getAccount(accId);
                    if (account != null) {
                        account.setBalance(f.getResult());
                        mAccountManager.setAccount(account);
                    }
                    updateUI();
                } else if (state == AsyncTaskFragment.State.Cancelled) {
                    updateUI();
                }
            }
        }
    }

    /**
     * Refreshes country data from the remote source; there is no result, so it returns null.
     */
    public static class GetPurchaseCountriesTaskFragment extends AsyncTaskFragment<Void> {
        protected Void doInBackground() throws Exception {
            BobsledApp.getCountryInfoManager().populateCountriesFromRemote();
            return null;
        }
    }

    private class GetPurchaseCountriesTaskObserver implements AsyncTaskFragment.AsyncObserver<Void> {
        
        public void onOperationStarted(AsyncTaskFragment<Void> fragment, boolean resent) {
            if (!resent) {
                setInProgressState(true);
            }
        }

        public void onOperationCancelling(AsyncTaskFragment<Void> fragment, boolean resent) {
            // NOP
        }

        public void onOperationCompleted(AsyncTaskFragment<Void> fragment, boolean resent, AsyncTaskFragment.State state) {
            if (!resent) {
                // Works like the balance observer: the spinner is hidden only when the balance
                // worker is idle too.
                if (AsyncTaskFragment.State.Running != mGetBalanceTaskFragment.getState() &&
                        AsyncTaskFragment.State.Cancelling != mGetBalanceTaskFragment.getState()) {
                    setInProgressState(false);
                }

                // Runs for every final state, so the home-country checks in updateUI run again
                // after each refresh.
                updateUI();
            }
        }
    }

}
