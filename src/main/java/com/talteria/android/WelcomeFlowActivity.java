package com.talteria.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The logged-out start: the welcome pages, with buttons to sign up and to log in. Page numbers
 * are pager positions (0 is the first page). The int extra "page" picks the page to show; the
 * sign-up and login screens get the current page as "welcomeFlowPage" and send it back as
 * "page" on Up.
 */
public class WelcomeFlowActivity extends AppCompatActivity {
    private static final int NUM_PAGES = 3;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_flow);

        mPager = (ViewPager) findViewById(R.id.welcome_pager);
        mPager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager()));
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPager.setCurrentItem(extras.getInt("page", 0));
        }

        Button signUp = (Button) findViewById(R.id.welcome_sign_up_button);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(NewAccountActivity.class);
            }
        });
        Button logIn = (Button) findViewById(R.id.welcome_log_in_button);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(LoginActivity.class);
            }
        });
    }

    private void openScreen(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("welcomeFlowPage", mPager.getCurrentItem());
        startActivity(intent);
    }

    private class WelcomePagerAdapter extends FragmentStatePagerAdapter {
        WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WelcomeFlowPageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
