/*
 * Shows each answer as a fresh AnswerLayout carrying its name and a letter chosen by its position.
 * The answers are copied at construction, so getView reads that copy and not later changes to the
 * passed list.
 */
package net.caldetra.mea.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Alphabet;
import net.caldetra.mea.view.customViews.AnswerLayout;
import net.caldetra.mea.view.customViews.entity.Answer;

public class EventAnswerAdapter extends ArrayAdapter<Answer> {

	/**
	 * Copy of the answers given to the constructor, indexed by position in getView.
	 */
	private ArrayList<Answer> answers = new ArrayList<>();
	private Context context;

	public EventAnswerAdapter(final Context context, final int textViewResourceId,
							  final List<Answer> answerList) {
		super(context, textViewResourceId, answerList);
		answers.addAll(answerList);
		this.context = context;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// convertView is not reused; every call inflates a new layout.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final AnswerLayout answerLayout = (AnswerLayout) inflater.inflate(R.layout.answer_adapter_check, parent, false);

		answerLayout.setText(answers.get(position).getName());
		// The letter depends only on the position, so the first row gets Alphabet.getLetter(0).
		answerLayout.setLetter(Alphabet.getLetter(position));

		return answerLayout;
	}

}
