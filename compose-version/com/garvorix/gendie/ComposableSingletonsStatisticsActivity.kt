/*
 * Builds the statistics screen from three composable lambdas: a title, an info icon and the main
 * content. The content lambda keeps every figure in remembered Compose state and registers a
 * lifecycle observer. On each resume, the observer reloads the language, night mode and counters
 * from shared preferences and StatsManager. It then moves to a background coroutine to count
 * dataset lines and merge the saved deck with the review stack. The derived percentages are
 * written back on the main thread, and the screen recomposes inside GendieTheme with the current
 * values.
 */
package com.garvorix.gendie

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.gson.reflect.TypeToken
import com.garvorix.gendie.ui.theme.GendieTheme
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Allows us to "singleton" the Composable lambda objects of the statistics screen.
 */
object ComposableSingletonsStatisticsActivity {
    internal val statisticsTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.main_statistics),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val tutorialInfoIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_info),
            contentDescription = "Tutorial Info"
        )
    }

    /**
     * Every figure starts at zero and stays there until the first ON_RESUME arrives; only the
     * language id and the night mode are read during composition.
     */
    internal val statisticsContent: @Composable () -> Unit = {
        val ctx = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        val scope = rememberCoroutineScope()
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val currentLangId = prefs.getString("current_language", "pl") ?: "pl"
        val currentLangIdState = remember { mutableStateOf(currentLangId) }
        val nightMode = remember { mutableIntStateOf(ctx.getSharedPreferences("${currentLangId}_settings", Context.MODE_PRIVATE).getInt("night_mode", -1)) }
        val totalScore = remember { mutableLongStateOf(0L) }
        val learnedWordsCount = remember { mutableIntStateOf(0) }
        val totalAnswers = remember { mutableIntStateOf(0) }
        val streak = remember { mutableIntStateOf(0) }
        val cardsPerDay = remember { mutableFloatStateOf(0f) }
        val completionPct = remember { mutableFloatStateOf(0f) }
        val reviewPct = remember { mutableFloatStateOf(0f) }
        val masteredCount = remember { mutableIntStateOf(0) }
        val totalActiveCards = remember { mutableIntStateOf(0) }

        DisposableEffect(lifecycleOwner) {
            // Reacts only to ON_RESUME and rereads the language each time, so a language switched
            // elsewhere in the app shows up when the user returns here.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    currentLangIdState.value = prefs.getString("current_language", "pl") ?: "pl"
                    // The night mode comes from a settings file per language, named
                    // "<lang>_settings"; the default of -1 falls through to the system theme
                    // below.
                    nightMode.intValue = ctx.getSharedPreferences("${currentLangIdState.value}_settings", Context.MODE_PRIVATE).getInt("night_mode", -1)
                    val langId = currentLangIdState.value
                    val lang = LanguageManager.getLanguage(langId)
                    val mgr = StatsManager(ctx, langId)
                    // The streak check is run and saved before any getter is read, so the streak
                    // put into state already reflects that check.
                    mgr.checkAndResetStreak()
                    mgr.save()
                    totalScore.longValue = mgr.getTotalScore()
                    learnedWordsCount.intValue = mgr.getLearnedCount()
                    totalAnswers.intValue = mgr.getTotalAnswers()
                    streak.intValue = mgr.getStreakCount()
                    cardsPerDay.floatValue = mgr.getCardsPerDay()
                    // These values are set synchronously before the launch, so the coroutine can
                    // read learnedWordsCount from state and see the fresh count.
                    scope.launch(Dispatchers.Default) {
                        // The word total is the raw dataset's line count; any exception while
                        // reading uses the fixed value 10001 instead.
                        val totalApproxWords = try {
                            ctx.resources.openRawResource(lang.datasetRes).use { inputStream ->
                                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                                    var count = 0
                                    while (reader.readLine() != null) {
                                        count++
                                    }
                                    count
                                }
                            }
                        } catch (e: Exception) {
                            // Dataset could not be read; fall back to a fixed line count
                            10001
                        }
                        // The first line of the dataset is not a word
                        val totalWords = maxOf(0, totalApproxWords - 1)
                        // For example, 250 learned words out of 10000 give 2.5; a zero total gives
                        // 0 instead of a division by zero.
                        val completionVal = if (totalWords <= 0) {
                            0.0f
                        } else {
                            (learnedWordsCount.intValue.toFloat() / totalWords.toFloat()) * 100f
                        }
                        // The same language id as lang above, so deck and progress stay one
                        // language even if the id changes while this runs.
                        val progressPrefs = ctx.getSharedPreferences("${langId}_progress", Context.MODE_PRIVATE)
                        // The map is keyed by the word text, so each word counts once and a later
                        // put replaces an earlier card.
                        val allCards = mutableMapOf<String, ReviewItem>()
                        DeckStorageManager.loadDeck(ctx, lang).forEach { card ->
                            allCards[card.word.word] = card
                        }

                        // Cards in the review stack replace the deck entries for the same word
                        progressPrefs.getString("review_reviewWordsStack", null)?.let { stackJson ->
                            try {
                                // A stack that fails to parse is ignored, leaving the counts based
                                // on the deck alone; the let also skips a null result from
                                // fromJson.
                                AppUtils.gson.fromJson<List<ReviewItem>>(stackJson, object : TypeToken<List<ReviewItem>>() {}.type)?.let { stackList ->
                                    stackList.forEach { stackCard ->
                                        allCards[stackCard.word.word] = stackCard
                                    }
                                }
                            } catch (ignored: Exception) {
                            }
                        }

                        // A card counts as mastered when its review interval is at least 16,
                        // whether it came from the deck or from the review stack.
                        val masteredVal = allCards.values.count { card ->
                            card.reviewInterval >= 16
                        }
                        // The percentage uses the learned count from StatsManager as its
                        // denominator, not the map size; for example, 40 mastered with 200 learned
                        // gives 20.
                        val reviewVal = if (learnedWordsCount.intValue > 0) {
                            (masteredVal.toFloat() / learnedWordsCount.intValue.toFloat()) * 100f
                        } else {
                            0f
                        }
                        // The results are written back on the main thread.
                        withContext(Dispatchers.Main) {
                            // Helper serves to update the actual MutableState objects on UI thread
                            completionPct.floatValue = completionVal
                            masteredCount.intValue = masteredVal
                            totalActiveCards.intValue = learnedWordsCount.intValue
                            reviewPct.floatValue = reviewVal
                        }
                    }
                }
            }
            // If the lifecycle is already resumed, adding the observer delivers ON_RESUME right
            // away, so the first load happens here.
            lifecycleOwner.lifecycle.addObserver(observer)
            object : DisposableEffectResult {
                // Removing the observer when the effect leaves, or when lifecycleOwner changes,
                // stops a stale observer from writing into this state.
                override fun dispose() {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }
        }

        val shouldUseDarkTheme = when (nightMode.intValue) {
            // A value of 1 forces the light theme and 2 forces the dark theme; any other value,
            // including the default -1, follows the system.
            1 -> false
            2 -> true
            else -> isSystemInDarkTheme()
        }
        GendieTheme(darkTheme = shouldUseDarkTheme) {
            // The tutorial callback is remembered per context, so the same lambda instance is
            // passed to StatisticsScreen across recompositions.
            StatisticsScreen(currentLangIdState.value, totalScore.longValue, learnedWordsCount.intValue, totalAnswers.intValue, streak.intValue, cardsPerDay.floatValue, completionPct.floatValue, reviewPct.floatValue, masteredCount.intValue, totalActiveCards.intValue, remember(ctx) { { UIUtils.showTutorialDialog(ctx, "Statistics Screen Tutorial", R.raw.tutorial_stats) } })
        }
    }
}
