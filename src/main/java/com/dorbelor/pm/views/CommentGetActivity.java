/*
 * Shows a read-only rating and the comment list for one activity. The activity id and score come
 * from the launching intent, with 0 as the default for both. The score sets five star images, and
 * the id is passed to CommentListPage.initData, which loads the comments.
 */
package com.dorbelor.pm.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;

public class CommentGetActivity extends BaseActivity implements View.OnClickListener{

	private TextView topbar_title;
	private Button leftButton;
	private Button rightButton;
	private ImageView[] stars=new ImageView[5];
	private CommentListPage mListPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_get_layout);
		topbar_title=(TextView)findViewById(R.id.topbar_title);
		leftButton=(Button)findViewById(R.id.leftButton);
		rightButton=(Button)findViewById(R.id.rightButton);
		
		topbar_title.setText("查看评价");
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.INVISIBLE); 
		leftButton.setOnClickListener(this);
		
		
		stars[0]=(ImageView)findViewById(R.id.imageView1);
		stars[1]=(ImageView)findViewById(R.id.imageView2);
		stars[2]=(ImageView)findViewById(R.id.imageView3);
		stars[3]=(ImageView)findViewById(R.id.imageView4);
		stars[4]=(ImageView)findViewById(R.id.imageView5);
		
		Intent intent = getIntent();
		int actid = intent.getIntExtra("actid", 0);
		double scores = intent.getDoubleExtra("score", 0);
		// The whole part of the score fills stars, and any fraction makes the next star half. For
		// example, 3.5 gives three full stars, a half fourth and an empty fifth, while 4.0 gives
		// four full and one empty.
		for (int i = 0; i < stars.length; i++) {
			if (i<(int)scores) {
				stars[i].setImageResource(R.drawable.star_check);
			}else if (i==(int)scores) {
				
				// A non-zero remainder after dividing by 1 means the score has a fractional part,
				// so the star at the boundary shows as half.
				if ((scores%1)!=0) {
					stars[i].setImageResource(R.drawable.star_half_check);
				}else {
					stars[i].setImageResource(R.drawable.star_uncheck);
				}
			}else {
				stars[i].setImageResource(R.drawable.star_uncheck);
			}
		}
		
		
		mListPage = (CommentListPage) findViewById(R.id.comment_list);
		mListPage.initData(actid);
	}

	@Override
	public void onClick(View v) {
		if (v==leftButton) {
			finish();
		}		
		
	}

}
