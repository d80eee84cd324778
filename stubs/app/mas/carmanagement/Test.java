/*
 * Stand-in for the Facebook and Google sign-in screens, which are not rebuilt here. It shows the
 * service named by the extra "socialname", lets one type the account's name and email, and
 * returns them as "name" and "email" with a "socialid" made of the service and the email (so one
 * email on the two services is two accounts) and an empty "profilepic".
 */
package mas.carmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Test extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String socialName = getIntent().getStringExtra("socialname");
        setTitle("Sign in with " + socialName);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText nameField = new EditText(this);
        nameField.setHint("Name");
        final EditText emailField = new EditText(this);
        emailField.setHint("Email");
        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                setResult(RESULT_OK, new Intent()
                        .putExtra("email", email)
                        .putExtra("name", nameField.getText().toString())
                        .putExtra("socialid", socialName + "_" + email)
                        .putExtra("profilepic", ""));
                finish();
            }
        });
        layout.addView(nameField);
        layout.addView(emailField);
        layout.addView(signInButton);
        setContentView(layout);
    }
}
