/*
 * Shows one of four intro pages, chosen by the page number given to newInstance. Each page is a
 * hard-coded sample list that is built into the intro_layout container and then animated.
 * onCreateView calls initialize, which dispatches on page to a setPageNUI method; that method
 * inflates the rows, keeps them in the shared view1 to view5 fields and usually hides them.
 * playAnimation later dispatches on the same page to a playPageNAnimation method that reveals
 * those rows. It runs from both onResume and setUserVisibleHint, and does something only once the
 * views exist and the page is visible to the user.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.IntroFinishEvent;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import icepick.Icepick;
import icepick.State;

import org.greenrobot.eventbus.EventBus;

public class IntroFragment extends Fragment {

    public static final String TAG = "IntroFragment";
    /**
     * Argument key under which newInstance stores the page number that onCreate reads back.
     */
    private static final String PARAM_PAGE_NO = "PARAM_PAGE_NO";
    /**
     * Page number: 1 to 4 selects a page, and any other value builds no rows and plays no
     * animation. Icepick saves it, but onCreate replaces the restored value with the argument.
     */
    @State public int page;
    /**
     * Container, text and button bound in onCreateView; the setPageNUI methods fill them, so they
     * must be bound before initialize runs.
     */
    private LinearLayout layout;
    private TextView message;
    private Button doneBtn;

    /**
     * Rows of the current page, shared between setPageNUI and playPageNAnimation. On pages 1 and
     * 2, view1 to view3 are rows, and on page 2 view4 is an indeterminate progress bar. Page 3
     * uses all five as rows, and page 4 sets only view1, the in-progress download row. The play
     * methods treat a non-null view1 as the sign that the page is built.
     */
    private View view1;
    private View view2;
    private View view3;
    private View view4;
    private View view5;

    /**
     * Parts of the page 4 download row, which the countdown timer updates. playPage4Animation
     * looks them up again on each play.
     */
    private TextView speed;
    private View complete;
    private ProgressBar progress;
    /**
     * Created on the first page 4 play and reused afterwards. onPause cancels it, and each play
     * restarts it.
     */
    private CountDownTimer countDownTimer;

    public IntroFragment() {
    }

    /**
     * Puts pageNo in the fragment's arguments, so onCreate can read it again when the system
     * re-creates the fragment through the no-argument constructor.
     */
    public static IntroFragment newInstance(final int pageNo) {
        IntroFragment fragment = new IntroFragment();
        Bundle params = new Bundle();
        params.putInt(PARAM_PAGE_NO, pageNo);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores page from saved state, but the next line overwrites it, so the argument is what
        // decides the page.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment needs arguments, as
        // newInstance provides. A missing key reads as 0, which matches no page.
        page = getArguments().getInt(PARAM_PAGE_NO);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes page into outState through IntroFragment$$Icepick.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        layout = (LinearLayout) rootView.findViewById(R.id.intro_layout);
        message = (TextView) rootView.findViewById(R.id.intro_msg);
        doneBtn = (Button) rootView.findViewById(R.id.intro_done_btn);

        // Builds the page rows; this must follow the lookups above, because the setPageNUI methods
        // use layout, message and doneBtn.
        initialize();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the reveal each time the fragment resumes; playAnimation does nothing until the
        // views are built and the page is the one shown.
        playAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume plays the page again, timer included.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can change before onCreateView has run, so the play methods check
        // view1 for null before touching any view.
        if (isVisibleToUser) playAnimation();
    }

    private void initialize() {
        // Cases 1 to 4 each replace the container's children; any other page leaves the inflated
        // layout as it is.
        switch (page) {
            case 1:
                setPage1UI();
                break;
            case 2:
                setPage2UI();
                break;
            case 3:
                setPage3UI();
                break;
            case 4:
                setPage4UI();
                break;
        }
    }

    private void setPage1UI() {
        // Starts from an empty container, whatever intro_layout held after inflation, so only the
        // sample rows below show.
        layout.removeAllViews();

        // Inflated with a null root, so the row's own root layout attributes are not applied until
        // addView gives it the container's parameters.
        View view1 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_my_share, null);
        ((TextView) view1.findViewById(R.id.file_name)).setText("Mauritius Trip");
        ((ImageView) view1.findViewById(R.id.file_image)).setImageResource(R.drawable.ic_folder_orange_48dp);
        ((TextView) view1.findViewById(R.id.file_size)).setText("567 MB");

        View view2 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_my_share, null);
        ((TextView) view2.findViewById(R.id.file_name)).setText("Camera");
        ((ImageView) view2.findViewById(R.id.file_image)).setImageResource(R.drawable.ic_folder_orange_48dp);
        ((TextView) view2.findViewById(R.id.file_size)).setText("1.5 GB");

        View view3 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_my_share, null);
        ((TextView) view3.findViewById(R.id.file_name)).setText("Movies");
        ((ImageView) view3.findViewById(R.id.file_image)).setImageResource(R.drawable.ic_folder_orange_48dp);
        ((TextView) view3.findViewById(R.id.file_size)).setText("7.8 GB");

        // Rows are added top to bottom in the same order that their animations are staggered.
        layout.addView(view1);
        layout.addView(view2);
        layout.addView(view3);

        message.setText(getString(R.string.intro_page1));

        this.view1 = view1;
        this.view2 = view2;
        this.view3 = view3;

        // Rows start invisible; playPage1Animation makes each one visible as its own fade-in
        // starts, so they appear one at a time.
        this.view1.setVisibility(View.INVISIBLE);
        this.view2.setVisibility(View.INVISIBLE);
        this.view3.setVisibility(View.INVISIBLE);
    }

    private void setPage2UI() {
        layout.removeAllViews();

        View view1 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_people, null);
        ((ImageView) view1.findViewById(R.id.user_profile_pic)).setImageResource(R.drawable.intro_profile1);
        ((TextView) view1.findViewById(R.id.user_name)).setText("William");
        ((TextView) view1.findViewById(R.id.user_description)).setText("The act of giving.");
        ((TextView) view1.findViewById(R.id.user_share)).setText("304.51 MB");
        ((TextView) view1.findViewById(R.id.user_min_share)).setText("0 B");
        ((TextView) view1.findViewById(R.id.user_min_share)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        ((TextView) view1.findViewById(R.id.user_min_share_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));

        View view2 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_people, null);
        ((ImageView) view2.findViewById(R.id.user_profile_pic)).setImageResource(R.drawable.intro_profile2);
        ((TextView) view2.findViewById(R.id.user_name)).setText("Mason");
        ((TextView) view2.findViewById(R.id.user_description)).setText("Sharing is caring :-)");
        ((TextView) view2.findViewById(R.id.user_share)).setText("88.08 MB");
        ((TextView) view2.findViewById(R.id.user_min_share)).setText("100 MB");
        ((TextView) view2.findViewById(R.id.user_min_share)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        ((TextView) view2.findViewById(R.id.user_min_share_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));

        View view3 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_people, null);
        ((ImageView) view3.findViewById(R.id.user_profile_pic)).setImageResource(R.drawable.intro_profile3);
        ((TextView) view3.findViewById(R.id.user_name)).setText("Owen");
        ((TextView) view3.findViewById(R.id.user_description)).setText("Lord");
        ((TextView) view3.findViewById(R.id.user_share)).setText("720.93 MB");
        ((TextView) view3.findViewById(R.id.user_min_share)).setText("50 MB");
        ((TextView) view3.findViewById(R.id.user_min_share)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        ((TextView) view3.findViewById(R.id.user_min_share_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.textSecondary));

        layout.addView(view1);
        layout.addView(view2);
        layout.addView(view3);

        message.setText(getString(R.string.intro_page2));

        this.view1 = view1;
        this.view2 = view2;
        this.view3 = view3;

        this.view1.setVisibility(View.INVISIBLE);
        this.view2.setVisibility(View.INVISIBLE);
        this.view3.setVisibility(View.INVISIBLE);

        // An indeterminate horizontal bar inserted at index 0, above the three rows.
        // playPage2Animation shows it while the rows fade in and hides it when the last fade ends.
        View view4 = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        ((ProgressBar) view4).setIndeterminate(true);
        layout.addView(view4, 0);

        this.view4 = view4;
        this.view4.setVisibility(View.VISIBLE);
    }

    private void setPage3UI() {
        layout.removeAllViews();

        // Five file rows, revealed one after another by playPage3Animation.
        View view1 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_browse_files, null);
        ((TextView) view1.findViewById(R.id.file_name)).setText("IMG_20151222_249");
        ((ImageView) view1.findViewById(R.id.file_image)).setImageResource(R.drawable.intro_file1);
        ((TextView) view1.findViewById(R.id.file_size)).setText("1.22 MB");

        View view2 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_browse_files, null);
        ((TextView) view2.findViewById(R.id.file_name)).setText("IMG_20151222_250");
        ((ImageView) view2.findViewById(R.id.file_image)).setImageResource(R.drawable.intro_file2);
        ((TextView) view2.findViewById(R.id.file_size)).setText("1.5 MB");

        View view3 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_browse_files, null);
        ((TextView) view3.findViewById(R.id.file_name)).setText("IMG_20151222_251");
        ((ImageView) view3.findViewById(R.id.file_image)).setImageResource(R.drawable.intro_file3);
        ((TextView) view3.findViewById(R.id.file_size)).setText("5.3 MB");

        View view4 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_browse_files, null);
        ((TextView) view4.findViewById(R.id.file_name)).setText("IMG_20151222_252");
        ((ImageView) view4.findViewById(R.id.file_image)).setImageResource(R.drawable.intro_file4);
        ((TextView) view4.findViewById(R.id.file_size)).setText("768 KB");

        View view5 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_browse_files, null);
        ((TextView) view5.findViewById(R.id.file_name)).setText("IMG_20151222_253");
        ((ImageView) view5.findViewById(R.id.file_image)).setImageResource(R.drawable.intro_file5);
        ((TextView) view5.findViewById(R.id.file_size)).setText("3.2 MB");

        layout.addView(view1);
        layout.addView(view2);
        layout.addView(view3);
        layout.addView(view4);
        layout.addView(view5);

        message.setText(getString(R.string.intro_page3));

        this.view1 = view1;
        this.view2 = view2;
        this.view3 = view3;
        this.view4 = view4;
        this.view5 = view5;

        // All five rows start hidden and slide in one by one when the page plays.
        this.view1.setVisibility(View.INVISIBLE);
        this.view2.setVisibility(View.INVISIBLE);
        this.view3.setVisibility(View.INVISIBLE);
        this.view4.setVisibility(View.INVISIBLE);
        this.view5.setVisibility(View.INVISIBLE);
    }

    private void setPage4UI() {
        layout.removeAllViews();

        View view1 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_download, null);
        ((TextView) view1.findViewById(R.id.download_date)).setText("23 Dec 2015 11:00 PM");
        ((TextView) view1.findViewById(R.id.download_file_name)).setText("College Fest.mp4");
        ((TextView) view1.findViewById(R.id.download_size)).setText("46.4 MB");
        // The first row is the in-progress download: its speed text is shown at 0 B/s and its bar
        // at 0. playPage4Animation also resets the row to this state before each run.
        view1.findViewById(R.id.download_speed).setVisibility(View.VISIBLE);
        ((TextView) view1.findViewById(R.id.download_speed)).setText("0 B/s");
        ((ProgressBar) view1.findViewById(R.id.download_progressBar)).setProgress(0);

        View view2 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_download, null);
        ((TextView) view2.findViewById(R.id.download_date)).setText("22 Dec 2015 4:30 PM");
        ((TextView) view2.findViewById(R.id.download_file_name)).setText("Nick_Funny.mp4");
        ((TextView) view2.findViewById(R.id.download_size)).setText("35 MB");
        // The other two rows appear as finished downloads: the complete marker is shown and the
        // progress bar is removed from the layout.
        view2.findViewById(R.id.download_complete).setVisibility(View.VISIBLE);
        view2.findViewById(R.id.download_progressBar).setVisibility(View.GONE);

        View view3 = getActivity().getLayoutInflater().inflate(R.layout.intro_row_download, null);
        ((TextView) view3.findViewById(R.id.download_date)).setText("13 Dec 2015 6:37 PM");
        ((TextView) view3.findViewById(R.id.download_file_name)).setText("IMG_20151214_657");
        ((TextView) view3.findViewById(R.id.download_size)).setText("4.3 MB");
        view3.findViewById(R.id.download_complete).setVisibility(View.VISIBLE);
        view3.findViewById(R.id.download_progressBar).setVisibility(View.GONE);

        layout.addView(view1);
        layout.addView(view2);
        layout.addView(view3);

        message.setText(getString(R.string.intro_page4));

        // Only the last page shows the done button; a click posts IntroFinishEvent on the default
        // EventBus for whatever subscriber ends the intro.
        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new IntroFinishEvent());
            }
        });

        // Only this row is kept, because playPage4Animation animates just the in-progress
        // download.
        this.view1 = view1;
    }

    private void playAnimation() {
        // Dispatches on the same page values as initialize, so a page that built no UI plays
        // nothing.
        switch (page) {
            case 1:
                playPage1Animation();
                break;
            case 2:
                playPage2Animation();
                break;
            case 3:
                playPage3Animation();
                break;
            case 4:
                playPage4Animation();
                break;
        }
    }

    private void playPage1Animation() {
        // view1 is null until the page UI exists, and getUserVisibleHint is false for a page that
        // is resumed but not the one shown, so both must hold before animating.
        if (view1 != null && getUserVisibleHint()) {
            Animation animation1 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            Animation animation2 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            Animation animation3 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            // Offsets stagger the three fade-ins 700 ms apart, so the rows appear about 1.0, 1.7
            // and 2.4 seconds after start.
            animation1.setStartOffset(1000);
            animation2.setStartOffset(1700);
            animation3.setStartOffset(2400);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Visibility is set from the listener, so each row becomes visible as its own
                    // animation begins rather than all at once.
                    view1.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view3.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // All three animations start together; only their offsets spread them out in time.
            view1.startAnimation(animation1);
            view2.startAnimation(animation2);
            view3.startAnimation(animation3);
        }
    }

    private void playPage2Animation() {
        if (view1 != null && getUserVisibleHint()) {
            // The bar is shown on every play, because the previous play's last fade left it
            // invisible.
            view4.setVisibility(View.VISIBLE);

            Animation animation1 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            Animation animation2 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            Animation animation3 = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            animation1.setStartOffset(1000);
            animation2.setStartOffset(1700);
            animation3.setStartOffset(2400);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view1.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view3.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The third row is the last to fade in, so its end is when the waiting bar
                    // goes away.
                    view4.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view1.startAnimation(animation1);
            view2.startAnimation(animation2);
            view3.startAnimation(animation3);
        }
    }

    private void playPage3Animation() {
        if (view1 != null && getUserVisibleHint()) {
            // Five slide_in_left animations with offsets of 200 to 1400 ms in 300 ms steps, so the
            // rows enter top to bottom.
            Animation animation1 = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            Animation animation2 = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            Animation animation3 = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            Animation animation4 = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            Animation animation5 = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
            animation1.setStartOffset(200);
            animation2.setStartOffset(500);
            animation3.setStartOffset(800);
            animation4.setStartOffset(1100);
            animation5.setStartOffset(1400);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view1.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation3.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view3.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation4.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view4.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            animation5.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    view5.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view1.startAnimation(animation1);
            view2.startAnimation(animation2);
            view3.startAnimation(animation3);
            view4.startAnimation(animation4);
            view5.startAnimation(animation5);
        }
    }

    private void playPage4Animation() {
        if (view1 != null && getUserVisibleHint()) {
            // Looked up on each play, so the fields the reused timer reads point into the current
            // view1, even after onCreateView has rebuilt it.
            speed = (TextView) view1.findViewById(R.id.download_speed);
            complete = view1.findViewById(R.id.download_complete);
            progress = (ProgressBar) view1.findViewById(R.id.download_progressBar);
            // Resets the row to an unstarted download, which undoes what onFinish left after an
            // earlier run.
            progress.setVisibility(View.VISIBLE);
            speed.setVisibility(View.VISIBLE);
            complete.setVisibility(View.GONE);
            speed.setText("0 B/s");
            progress.setProgress(0);
            // 5000 ms in total with a tick about every 500 ms.
            if (countDownTimer == null) {
                // Fakes a running download: speed and progress change on each tick
                countDownTimer = new CountDownTimer(5000, 500) {

                    public void onTick(long millisUntilFinished) {
                        if (speed != null) {
                            // Ticks arrive near 5000, 4500, 4000 and so on down to 500 ms left,
                            // and each band sits 100 ms below one expected tick, so each band
                            // fires about once. For example, about 5000 gives 5.3 Mb/s and 11%,
                            // about 2500 gives 61%, and about 500 gives 8 Mb/s and 100%. A tick at
                            // or below 400 ms matches no band and changes nothing.
                            int mili = (int) millisUntilFinished;
                            if (mili > 4900) {
                                speed.setText("5.3 Mb/s");
                                progress.setProgress(11);
                            } else if (mili > 4400) {
                                speed.setText("5.1 Mb/s");
                                progress.setProgress(22);
                            } else if (mili > 3900) {
                                speed.setText("5.9 Mb/s");
                                progress.setProgress(35);
                            } else if (mili > 3400) {
                                speed.setText("4.6 Mb/s");
                                progress.setProgress(45);
                            } else if (mili > 2900) {
                                speed.setText("3.2 Mb/s");
                                progress.setProgress(51);
                            } else if (mili > 2400) {
                                speed.setText("4.1 Mb/s");
                                progress.setProgress(61);
                            } else if (mili > 1900) {
                                speed.setText("3.0 Mb/s");
                                progress.setProgress(67);
                            } else if (mili > 1400) {
                                speed.setText("2.9 Mb/s");
                                progress.setProgress(73);
                            } else if (mili > 900) {
                                speed.setText("4.3 Mb/s");
                                progress.setProgress(82);
                            } else if (mili > 400) {
                                speed.setText("8 Mb/s");
                                progress.setProgress(100);
                            }
                        }
                    }

                    // When the 5000 ms run out, the row switches to its finished look: bar and
                    // speed hidden, complete marker shown.
                    public void onFinish() {
                        if (speed != null) {
                            progress.setVisibility(View.GONE);
                            speed.setVisibility(View.GONE);
                            complete.setVisibility(View.VISIBLE);
                        }
                    }
                };
            } else {
                // Cancelling first clears the running countdown, so the restart runs one fresh
                // 5000 ms countdown rather than two at once.
                countDownTimer.cancel();
            }
            countDownTimer.start();
        }
    }

}
