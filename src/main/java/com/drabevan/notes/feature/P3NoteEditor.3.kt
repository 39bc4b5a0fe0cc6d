package com.drabevan.notes.feature

import android.content.Context
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevan.notes.core.Note
import com.drabevan.notes.core.NoteSkins
import com.drabevan.notes.core.OfflineEditor
import com.drabevan.notes.core.PreviewStore
import com.drabevan.notes.core.PrivateVault

// Bottom-sheet content of the note editor: a header, then the format panel, the skin picker or the insert tools.
@Composable
private fun ColumnScope.NoteEditorSheet(
    editor:OfflineEditor,
    tabState:MutableState<String>, skinState:MutableState<String>,vault:PrivateVault,store:PreviewStore,title:String,contentState:MutableState<String>,note:Note,dirtyState:MutableState<Boolean>,onAction:(String,String)->Unit,pickLauncher:ManagedActivityResultLauncher<String,Uri?>,context:Context,captureLauncher:ManagedActivityResultLauncher<Uri,Boolean>,imageState:MutableState<Boolean>,cameraErrorState:MutableState<String?>,drawState:MutableState<Boolean>,tableState:MutableState<Boolean>,pendingCaptureState:MutableState<Uri?>,menuState:MutableState<Boolean>,sheetState:MutableState<String?>){
  // Only "format" and "skins" get their own title and panel. Every other tab value gets the 添加
  // title and the insert tools.
  val sheetTab=tabState.value; Row(Modifier.fillMaxWidth().padding(start=24.dp,end=12.dp,top=12.dp),verticalAlignment=Alignment.CenterVertically){Text(if(sheetTab=="format")"格式" else if(sheetTab=="skins")"笔记皮肤" else "添加",Modifier.weight(1f),fontSize=23.sp);Action(Icons.Outlined.Close,"关闭面板"){tabState.value=""}};
      // handleToolClick receives only the position in the insert-tool list, so the order 相册, 拍摄,
      // 涂鸦, 表格 is what maps to indices 0 to 3; reordering the list changes which action each tile
      // runs.
      if(sheetTab=="format")OfflineFormatPanel(editor)
      else if(sheetTab=="skins")Column(Modifier.heightIn(max=460.dp).verticalScroll(rememberScrollState()).padding(16.dp)) {listOf("基础色彩" to NoteSkins.all.take(7),"经典纸张" to NoteSkins.all.drop(7).take(3),"主题皮肤" to NoteSkins.all.drop(10)).forEach{(section,items)->Text(section,Modifier.padding(top=12.dp,bottom=8.dp),fontWeight=FontWeight.Medium);items.chunked(3).forEach{row->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){row.forEach{skin->Column(Modifier.weight(1f).padding(vertical=6.dp).clip(RoundedCornerShape(12.dp)).clickable{skinState.value=skin.id;tabState.value=""}){Box(Modifier.fillMaxWidth().height(88.dp).background(Color(skin.paper)).border(if(skin.id==skinState.value)2.dp else 1.dp,if(skin.id==skinState.value) gold else Color(0xFFDDDDDD),RoundedCornerShape(12.dp)),Alignment.TopStart){SkinPattern(skin,Modifier.matchParentSize());Text("启明\n记下此刻",Modifier.padding(12.dp),Color(AndroidColor.parseColor(skin.ink)),fontSize=15.sp)};Text(skin.title,Modifier.padding(7.dp),ink,fontSize=12.sp)}};repeat(3-row.size){Spacer(Modifier.weight(1f))}}}}}
      else Row(Modifier.fillMaxWidth().padding(16.dp),horizontalArrangement=Arrangement.SpaceEvenly,verticalAlignment=Alignment.Top){listOf("相册" to Icons.Outlined.Image,"拍摄" to Icons.Outlined.CameraAlt,"涂鸦" to Icons.Outlined.Brush,"表格" to Icons.Outlined.TableChart).forEachIndexed{i,(label,icon)->Column(Modifier.weight(1f).clickable{handleToolClick(i,vault,editor,pickLauncher,context,this@Row,tabState,onAction,note,store,title,imageState,contentState,dirtyState,skinState,cameraErrorState,drawState,tableState,captureLauncher,pendingCaptureState,menuState,sheetState)}.padding(vertical=22.dp),horizontalAlignment=Alignment.CenterHorizontally){Icon(icon,null,Modifier.size(27.dp));Text(label,Modifier.padding(top=12.dp),fontSize=14.sp)}}}
    Spacer(Modifier.height(24.dp))
}
