package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import online.solnevel.client.net.Api

/** Круглое фото профиля по адресу файла на сервере. */
@Composable
internal fun Avatar(url: String, name: String, modifier: Modifier) {
    AsyncImage(url, name.ifBlank { "Фото профиля" }, modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
}

/** Загружает новое фото профиля; имя файла на сервере уходит в setAvatar. */
internal suspend fun uploadPhoto(photo: PickedPhoto, setAvatar: (String?) -> Unit, setUploading: (Boolean) -> Unit) {
    try {
        setAvatar(Api.uploadAvatar(photo.bytes, photo.fileName).avatar_path)
    } catch (e: Exception) {
        uiToast("Не удалось загрузить фото")
    } finally {
        setUploading(false)
    }
}

/** Как кабинет обращается с данными клиента. */
@Composable
internal fun PrivacyBlock() {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text("Конфиденциальность", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        Text("Медицинские данные видят только ваши специалисты. Согласия можно отозвать в разделе документов.",
            color = Muted, fontSize = 12.sp)
    }
}

/** Фото специалиста или его инициалы в круге размера size (dp). */
@Composable
internal fun InitialsAvatar(name: String, size: Int, avatarPath: String? = null) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(CoralSoft), contentAlignment = Alignment.Center) {
        if (avatarPath != null) Avatar(Api.fileUrl("/files/avatar/$avatarPath"), name, Modifier)
        else Text(name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }, color = Coral, fontSize = (size / 2.6).sp)
    }
}
