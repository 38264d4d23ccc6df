package ie.valdenia.money;

/**
 * Declares no members; all behaviour comes from BaseActivity.
 */
public class SimpleJoinAltActivity extends BaseActivity {
}
