package com.garvorix.gendie

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.reflect.TypeToken

class TypesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_types_list)
        WordRepository.applyEdgeToEdgeFix(findViewById(android.R.id.content))

        findViewById<ImageButton>(R.id.btnTypesTutorial).setOnClickListener {
            UIUtils.showTutorialDialog(this, "Noun Types Tutorial", R.raw.tutorial_types)
        }
    }

    /**
     * The list is rebuilt on every resume, so progress made in the drill shows on return.
     */
    override fun onResume() {
        super.onResume()
        val langId = getSharedPreferences("settings", MODE_PRIVATE).getString("current_language", "pl") ?: "pl"
        val config = LanguageManager.getLanguage(langId)
        findViewById<View>(R.id.languageStrip)?.setBackgroundColor(ContextCompat.getColor(this, config.themeColor))

        val levels = resources.openRawResource(config.metadataRes).bufferedReader().use {
            AppUtils.gson.fromJson(it, Array<PatternLevel>::class.java)
        }
        val container = findViewById<LinearLayout>(R.id.llLevelsContainer)
        container.removeAllViews()

        for (level in levels) {
            val model = LevelUiModel(level, levelProgress(langId, level.id), level.description)
            val row = layoutInflater.inflate(R.layout.item_type_level, container, false)
            row.findViewById<TextView>(R.id.tvLevelTitle).text = model.level.title
            row.findViewById<TextView>(R.id.tvLevelDesc).text = model.description
            row.findViewById<LinearProgressIndicator>(R.id.progressLevel).progress = model.progressPercent.toInt()
            row.setOnClickListener {
                val intent = Intent(this, PatternPracticeActivity::class.java).apply {
                    putExtra("LEVEL_ID", level.id)
                    putExtra("M_SUF", level.mSuf)
                    putExtra("F_SUF", level.fSuf)
                    putExtra("N_SUF", level.nSuf)
                    putExtra("IS_EXC", level.isExc)
                }
                startActivity(intent)
            }
            container.addView(row)
        }
    }

    /**
     * The same rule as PatternPracticeActivity's bar: a finished level is full, otherwise the
     * summed word streaks out of 300, in integer steps.
     */
    private fun levelProgress(langId: String, levelId: String): Float {
        val prefs = getSharedPreferences("types_progress", MODE_PRIVATE)
        if (prefs.getBoolean("${langId}_done_$levelId", false)) return 100f
        val streaksJson = prefs.getString("${langId}_streaks_$levelId", null) ?: return 0f
        val streaks: Map<String, Int> = AppUtils.gson.fromJson(streaksJson, object : TypeToken<Map<String, Int>>() {}.type)
        return ((streaks.values.sum() * 100) / 300).coerceAtMost(100).toFloat()
    }
}
