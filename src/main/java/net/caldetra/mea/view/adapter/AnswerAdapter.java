/*
 * Shows a list of Answer items as AnswerLayout rows, each with the answer's name and a generated
 * label. The labels are computed once in the constructor from a copy of the given list, so labels
 * and rows stay aligned by position. getGeneratedIndex exposes the same label to callers for
 * checks.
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

public class AnswerAdapter extends ArrayAdapter<Answer> {

        private Context context;
        private ArrayList<Answer> answers;
        /**
         * Labels held in the same order as answers; position n labels answer n.
         */
        private List<String> indices = new ArrayList<String>();

        public AnswerAdapter(Context context,int textViewResourceId, List<Answer> objects) {
                super(context,textViewResourceId, objects);
                this.context = context;
                // Answers are copied into a separate list, so later structural changes to the
                // caller's list do not shift rows or labels.
                this.answers = new ArrayList<Answer>();
                this.answers.addAll(objects);
                generateIndicesOfAnswers();
        }

        /* Get the generated index of an answer to do some check */
        public String getGeneratedIndex(int position){
            return indices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // A new row is inflated on every call; convertView is not reused.
                        AnswerLayout answerRow = (AnswerLayout) inflater.inflate(R.layout.answer_adapter_check, parent, false);
                        answerRow.setText(answers.get(position).getName());
                        answerRow.setLetter(indices.get(position));
                return answerRow;
        }

        /* Fill the index collection with A,B,C,D for alphabetical order, or with numbers for longer lists */
        private void generateIndicesOfAnswers() {
            int answersCount = answers.size();

            // Up to 26 answers get letters from Alphabet.getLetter for positions 0 to 25. Longer
            // lists get numbers starting at 1, so 30 answers are labelled "1" to "30".
            if(answersCount <= 26) {
                for (int Index = 0; Index < answersCount; Index++) {
                    indices.add(Alphabet.getLetter(Index));
                }
            }else{
                for (int Index = 1; Index <= answersCount; Index++) {
                    indices.add(Integer.toString(Index));
                }
            }
        }
}
